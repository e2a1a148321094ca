/*
 * Consent provider that drives Google's User Messaging Platform (UMP) and reads the resulting IAB
 * TCF purpose-consent string from default shared preferences. manageConsent requests a consent
 * info update and loads the UMP form when one is available. Each of its callbacks ends in
 * manageConsentPostProcess, which marks the provider ready and calls the callback once. The loaded
 * form can be shown from showConsentForm or from a showUMP action in the privacy web view. On
 * dismissal the TCF string is read, mapped to ACCEPT, PARTIAL, DECLINE or UNKNOWN, logged to
 * analytics and stored as explicit consent, and a new form is loaded. handleServerResponse
 * replaces GDPR server answers with UMP's own consent status.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.app.AlertDialog;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentProviderUMP extends ConsentProviderTTPWebForm {

    private static final String TAG = ConsentProviderUMP.class.getSimpleName();
    /**
     * Null until manageConsent gets past its checks; getConsent and handleServerResponse treat
     * null as having no UMP data.
     */
    private ConsentInformation mConsentInformation;
    /**
     * Holds the latest loaded form; a successful reload after dismissal replaces it, and a failed
     * load keeps the previous one.
     */
    private ConsentForm mConsentForm;
    /**
     * Set once by manageConsentPostProcess and never reset, so manageConsent sends a request only
     * until the first one completes.
     */
    private boolean mProviderReady;
    private final ConsentProviderCallback mCallback;

    /**
     * The ordinal is what analytics receives (DECLINE 0, ACCEPT 1, PARTIAL 2, UNKNOWN 3), so
     * reordering these changes the logged values.
     */
    enum TTPUMPConsentState {
        DECLINE,
        ACCEPT,
        PARTIAL,
        UNKNOWN
    }

    public ConsentProviderUMP(TTPAppInfo appInfo, TTPCachedListenableConsentState consentState, String store, ConsentProviderCallback callback) {
        super(appInfo, consentState, store, true);
        mCallback = callback;
    }

    /**
     * Readable status name used only in log lines; "null" means no update has been requested yet.
     */
    private String getConsent() {
        if (mConsentInformation == null) return "null";
        @ConsentInformation.ConsentStatus
        int consentStatus = mConsentInformation.getConsentStatus();
        switch (consentStatus) {
            case ConsentInformation.ConsentStatus.OBTAINED:
                return "OBTAINED";

            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                return "NOT_REQUIRED";

            case ConsentInformation.ConsentStatus.REQUIRED:
                return "REQUIRED";

            case ConsentInformation.ConsentStatus.UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }

    private TTPUMPConsentState getConsentState() {
        String tcfString = getTCFStringFromSharedPreferences();
        // Each character is one purpose's 0 or 1 flag, e.g. eleven 1s give ACCEPT, "1111" is
        // PARTIAL for being shorter than 11, "1101" is PARTIAL, and "0000" or an empty string is
        // DECLINE.
        if (tcfString != null) {
            Log.d(TAG, "readTCFConsentFlag:IABTCF_PurposeConsents=" + tcfString + " length = " + tcfString.length());
            if (tcfString.contains("1")) {
                if (!tcfString.contains("0") && tcfString.length() >= 11) {
                    return TTPUMPConsentState.ACCEPT;
                } else {
                    return TTPUMPConsentState.PARTIAL;
                }
            } else {
                return TTPUMPConsentState.DECLINE;
            }
        } else {
            Log.d(TAG, "readTCFConsentFlag:IABTCF_PublisherConsent doesn't exist");
            return TTPUMPConsentState.UNKNOWN;
        }
    }

    /**
     * ACCEPT maps to PA, and PARTIAL and DECLINE both map to NPA. UNKNOWN maps to UA for an
     * under-aged audience and to UNKNOWN otherwise, so mAudience must already be set by
     * setAdditionalServices.
     */
    private ConsentType getConsentType(TTPUMPConsentState ttpumpConsentState) {
        if (ttpumpConsentState == TTPUMPConsentState.ACCEPT) {
            return ConsentType.PA;
        }

        if (ttpumpConsentState == TTPUMPConsentState.UNKNOWN) {

            if (mAudience.isUnderAged()) {
                return ConsentType.UA;
            } else {
                return ConsentType.UNKNOWN;
            }
        } else {
            return ConsentType.NPA;
        }
    }

    @Nullable
    private String getTCFStringFromSharedPreferences() {
        // Returns null when the key is absent, which callers read as no TCF answer yet.
        return PreferenceManager.getDefaultSharedPreferences(mAppInfo.getActivity().getApplicationContext()).getString("IABTCF_PurposeConsents", null);
    }

    private void loadConsentForm() {
        Log.d(TAG, "loadConsentForm:consent=" + getConsent());
        // Loads a consent form. Must be called on the main thread.
        mAppInfo.getActivity().runOnUiThread(() -> UserMessagingPlatform.loadConsentForm(
                mAppInfo.getActivity(),
                consentForm -> {
                    // Success swaps in the new form; either outcome then reports readiness, which
                    // is ignored after the first time.
                    Log.d(TAG, "loadConsentForm:onConsentFormLoadSuccess:");
                    mConsentForm = consentForm;
                    manageConsentPostProcess();
                },
                formError -> {
                    Log.d(TAG, "loadConsentForm:onConsentFormLoadFailure:" + formError.getMessage());
                    manageConsentPostProcess();
                }));
    }

    private void manageConsentPostProcess() {
        Log.d(TAG, "manageConsentPostProcess:mProviderReady=" + mProviderReady);
        // The guard limits the callback to one call, since this also runs after every reload that
        // follows a dismissal.
        if (mProviderReady) return;
        mProviderReady = true;
        mCallback.consentProviderIsReady();
    }

    private void sendConsentEvent(TTPUMPConsentState umpConsentState) {
        // Without analytics nothing is sent; otherwise the state goes out as its ordinal under the
        // key consent.
        if (mAnalytics == null) return;
        try {
            JSONObject adDataJSON = new JSONObject();
            adDataJSON.put("consent", umpConsentState.ordinal());
            mAnalytics.logEvent(4L, "ttpUmpConsentForm", adDataJSON, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    private boolean shouldSendConsentRequest() {
        boolean shouldSendConsentRequest = true;
        // Only MIXED_UNKNOWN blocks the request, and nothing retries it, so manageConsent must be
        // called again once the age is known.
        if (mAudience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "shouldSendConsentRequest:not calling consent since we are mixed mode and age was not set yet.");
            shouldSendConsentRequest = false;
        }
        return shouldSendConsentRequest;
    }

    private void showConsentForm() {
        Log.d(TAG, "showConsentForm:consentUMP=" + getConsent());

        // Popups are paused here and resumed in the dismissal callback, so each showing pairs one
        // PAUSE with one RESUME.
        if (mPopupNotifier != null) {
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
        }
        // mConsentForm must be non-null here; both callers check it first.
        mAppInfo.getActivity().runOnUiThread(() -> mConsentForm.show(mAppInfo.getActivity(), formError -> {
            Log.d(TAG, "showConsentForm:onConsentFormDismissed=" + getConsent());

            if (formError != null) {
                Log.d(TAG, "showConsentForm:formError=" + formError.getMessage());
            }

            if (mPopupNotifier != null) {
                mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());
            }
            TTPUMPConsentState ttpumpConsentState = getConsentState();
            sendConsentEvent(ttpumpConsentState);
            ConsentType consentType = getConsentType(ttpumpConsentState);
            // With no TCF string and an audience that is not under-aged, NPA is stored, so
            // explicit consent is never left UNKNOWN; an under-aged audience keeps UA.
            if (consentType == ConsentType.UNKNOWN) {
                consentType = ConsentType.NPA;
            }
            mConsentState.setUserExplicitConsent(consentType);
            // Reloading prepares the form for the next showing; its completion reaches
            // manageConsentPostProcess, which returns at once because the provider is already
            // ready.
            loadConsentForm();
        }));
    }

    private void showNoInternetConnectionDialog() {
        // Built on the current activity; the OK button has no listener and only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage("In order to manage consent please turn on your internet connection.").setTitle("No Internet Connection");
        builder.setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void handleServerResponse(TTPConsentState ttpConsentState, ConsentType consentType, JurisdictionType jurisdictionType) {
        // Only GDPR answers other than NE are replaced, e.g. a GDPR PA answer becomes NE with
        // NOT_REQUIRED, follows the TCF string with OBTAINED, and becomes UNKNOWN with REQUIRED or
        // UNKNOWN.
        if (jurisdictionType == JurisdictionType.GDPR && consentType != ConsentType.NE) {
            if (mConsentInformation != null) {
                @ConsentInformation.ConsentStatus
                int consentStatus = mConsentInformation.getConsentStatus();
                switch (consentStatus) {
                    case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                        ttpConsentState.setConsent(ConsentType.NE, jurisdictionType);
                        break;
                    case ConsentInformation.ConsentStatus.OBTAINED:
                        ttpConsentState.setConsent(getConsentType(getConsentState()), jurisdictionType);
                        break;
                    case ConsentInformation.ConsentStatus.REQUIRED:
                    case ConsentInformation.ConsentStatus.UNKNOWN:
                        ttpConsentState.setConsent(ConsentType.UNKNOWN, jurisdictionType);
                }
            } else {
                // Before manageConsent has created the consent information, a GDPR answer is
                // stored as NPA.
                ttpConsentState.setConsent(ConsentType.NPA, jurisdictionType);
            }
        } else {
            // Other jurisdictions and NE answers are stored unchanged.
            ttpConsentState.setConsent(consentType, jurisdictionType);
        }
    }

    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        String tcfString = getTCFStringFromSharedPreferences();
        Log.d(TAG, "hasUserConsentedToPersonalizedAds:" + tcfString);
        boolean hasConsent = false;

        // A missing string or one under 4 characters counts as consent; otherwise the third and
        // fourth flags must both be 1, e.g. "1111" gives true and "1101" false.
        if (tcfString == null || tcfString.length() < 4 || (tcfString.charAt(2) == '1' && tcfString.charAt(3) == '1')) {
            hasConsent = true;
        }

        return hasConsent;
    }

    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        String tcfString = getTCFStringFromSharedPreferences();
        Log.d(TAG, "hasUserGrantedConsentToPersonalData:" + tcfString);
        boolean hasConsent = false;

        // Same rule with a 7-character minimum and the first and seventh flags, e.g. "1000001"
        // gives true and "0000001" false.
        if (tcfString == null || tcfString.length() < 7 || (tcfString.charAt(0) == '1' && tcfString.charAt(6) == '1')) {
            hasConsent = true;
        }

        return hasConsent;
    }

    @Override
    public boolean isPrivacyWebViewDisplayed() {
        return super.isPrivacyWebViewDisplayed();
    }

    @Override
    public boolean isProviderReady() {
        // False until the first update path reaches manageConsentPostProcess.
        return mProviderReady;
    }

    @Override
    public void manageConsent() {
        Log.d(TAG, "manageConsent::");
        // The audience check runs before the ready check, so an audience whose age is not set
        // never triggers a request.
        if (!shouldSendConsentRequest()) {
            Log.d(TAG, "manageConsent::not shouldSendConsentRequest");
            return;
        }
        if (mProviderReady) {
            Log.d(TAG, "manageConsent::consent is ready");
            return;
        }

        // The under-age tag is taken from the audience at call time, so setAdditionalServices must
        // have run first.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(mAudience.isUnderAged()).build();
        mConsentInformation = UserMessagingPlatform.getConsentInformation(mAppInfo.getActivity());
        mConsentInformation.requestConsentInfoUpdate(
                mAppInfo.getActivity(),
                params,
                () -> {
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent=" + getConsent());
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.
                    if (mConsentInformation.isConsentFormAvailable()) {
                        // When a form is available, readiness waits for the form load to finish;
                        // otherwise it is reported at once.
                        loadConsentForm();
                    } else {
                        manageConsentPostProcess();
                    }
                },
                formError -> {
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:" + formError.getMessage());
                    Log.d(TAG, "manageConsent::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent=" + getConsent());
                    // A failed update still marks the provider ready without a form, so a later
                    // showConsentForm only logs an error.
                    manageConsentPostProcess();
                });
    }

    @Override
    public void showConsentForm(TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate, ConsentFormType consentFormType, TTPGDPRExplicitConsentWebViewForm ttpgdprExplicitConsentWebViewForm) {
        Log.d(TAG, "showConsentForm:: ");
        // The delegate, form type and GDPR web form are ignored here; nothing is shown until a UMP
        // form has loaded.
        if (mConsentForm != null) {
            showConsentForm();
        } else {
            Log.e(TAG, "forwardToConsentFormIfNeeded::consent form UMP is null");
        }
    }

    @Override
    public void showPrivacySettings(String privacySettingsLink, TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate) {
        Log.d(TAG, "showPrivacySettings::");
        // In GDPR the page always opens from the local asset (null link), with a showUMP action
        // that opens the UMP form online or a no-internet dialog offline.
        if (isGdprJurisdiction()) {
            Log.d(TAG, "showPrivacySettings:showConsentForm:");
            showPrivacyFormWebView(null, ttpPrivacySettingsDelegate, new TTPFormWebView.TTPFormAction("showUMP", options -> {
                Log.d(TAG, "webFormAddActions::showUMP: ");
                if (!isNetworkAvailable()) {
                    showNoInternetConnectionDialog();
                } else {
                    if (mConsentForm != null) {
                        showConsentForm();
                    } else {
                        Log.d(TAG, "showPrivacySettings:showConsentForm: consent form is null");
                    }
                }
            }));
        } else {
            // Outside GDPR the caller's link is handled as in the base class, with no UMP action
            // added.
            showPrivacyFormWebView(privacySettingsLink, ttpPrivacySettingsDelegate, null);
        }
    }
}
