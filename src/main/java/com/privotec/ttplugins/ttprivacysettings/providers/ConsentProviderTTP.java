/*
 * Supplies a consent provider that keeps the privacy web form of its base class but makes no
 * consent decision of its own. Server answers are stored as received, both consent checks report
 * true, and manageConsent only logs. When explicit-consent popups are enabled, it shows the given
 * GDPR web form, and if that form reports it is showing, it pauses other popups and tells the
 * delegate no remote form is needed. Otherwise it passes the requested form type straight to the
 * delegate. Privacy settings open only when the cached consent is PA or NPA.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

public class ConsentProviderTTP extends ConsentProviderTTPWebForm {

    private static final String TAG = ConsentProviderTTP.class.getSimpleName();

    private final boolean mUsePSDKGDPRPopups;

    public ConsentProviderTTP(TTPAppInfo appInfo, TTPCachedListenableConsentState consentState, String gameStore, boolean usePSDKGDPRPopups) {
        // The false argument makes the base class look for the default privacy page in assets, not
        // the TCF page.
        super(appInfo, consentState, gameStore, false);
        mUsePSDKGDPRPopups = usePSDKGDPRPopups;
    }

    @Override
    public void handleServerResponse(TTPConsentState ttpConsentState, ConsentType consentType, JurisdictionType jurisdictionType) {
        // Consent and jurisdiction are written exactly as the server sent them, with no local form
        // consulted.
        ttpConsentState.setConsent(consentType, jurisdictionType);
    }

    @Override
    public boolean hasUserConsentedToPersonalizedAds() {
        return true;
    }

    @Override
    public boolean hasUserGrantedConsentToPersonalData() {
        return true;
    }

    @Override
    public boolean isPrivacyWebViewDisplayed() {
        return super.isPrivacyWebViewDisplayed();
    }

    @Override
    public void manageConsent() {
        Log.d(TAG, "manageConsent::");

    }

    @Override
    public void showConsentForm(TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate, ConsentFormType consentFormType, TTPGDPRExplicitConsentWebViewForm ttpgdprExplicitConsentWebViewForm) {
        if (mUsePSDKGDPRPopups) {
            // Only when show returns true are popups paused and the delegate told; if the form
            // does not appear, the delegate is never called.
            if (ttpgdprExplicitConsentWebViewForm.show(isNetworkAvailable(), mAppInfo.getActivity(), mAnalytics)) {
                if (mPopupNotifier != null) {
                    mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
                }
                if (ttpPrivacySettingsDelegate != null) {
                    // NONE tells the delegate that the web form already handles consent, so no
                    // remote form should follow.
                    ttpPrivacySettingsDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
                }
            }
        } else {
            if (ttpPrivacySettingsDelegate != null) ttpPrivacySettingsDelegate.onRemoteConsentModeReady(consentFormType);
        }
    }

    @Override
    public void showPrivacySettings(String privacySettingsLink, TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate) {
        Log.d(TAG, "showPrivacySettings::");
        // Any other consent type, such as UNKNOWN, only logs an error and opens nothing.
        if(mConsentState.getConsentType() == ConsentType.NPA || mConsentState.getConsentType() == ConsentType.PA) {
            showPrivacyFormWebView(privacySettingsLink, ttpPrivacySettingsDelegate, null);

        } else {
            Log.e(TAG, "showPrivacySettings: won't show privacy settings dialog. Consent mode is: " + mConsentState.getConsentType().toString());
        }
    }


}
