/*
 * Shared base for consent providers that show a privacy settings page in a form web view. The
 * constructor picks a bundled asset page (TCF or default) and keeps its file URL, or null when the
 * asset is absent. showPrivacyFormWebView prefers a non-empty remote link while the network is up,
 * falls back to that asset URL, and keeps at most one view open at a time. Both jurisdiction
 * providers must be set through setJurisdictionProviders before a form is shown, because each
 * registers its actions on every new view. Analytics, audience and popup notifier are injected the
 * same way for subclasses to read.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import javax.annotation.Nullable;

abstract class ConsentProviderTTPWebForm extends AppLifeCycleOptionalListener implements ITTPConsentProvider {
    private static final String TAG = ConsentProviderTTPWebForm.class.getSimpleName();
    private static final String PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";
    private static final String PRIVACY_SETTINGS_TCF_URL = "privacyFormTCF/index.html";
    private TTPFormWebView mTTPFormWebViewPrivacySettings;
    /**
     * Set when a form starts and cleared only by that view's close callback; it blocks a second
     * form and decides whether a back press is consumed.
     */
    private boolean mPrivacyWebViewDisplayed = false;
    @Nullable
    Analytics mAnalytics;
    @Nullable
    PopupNotifier mPopupNotifier;
    TTPAudience mAudience;
    TTPAppInfo mAppInfo;
    TTPCachedListenableConsentState mConsentState;
    TTPConsentJurisdictionCCPA mConsentJurisdictionCCPA;
    TTPConsentJurisdictionGDPR mConsentJurisdictionGDPR;
    private final String mStore;
    /**
     * Full asset URL of the bundled page, or null when the asset is missing, in which case only a
     * remote link can open the form.
     */
    private String mLocalPrivacySettingsUrl;


    public ConsentProviderTTPWebForm(TTPAppInfo appInfo, TTPCachedListenableConsentState consentState, String gameStore, boolean useTCFPrivacy) {
        mAppInfo = appInfo;
        mConsentState = consentState;
        mStore = gameStore;
        if(useTCFPrivacy) {
            mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_TCF_URL;
        } else {
            mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_DEFAULT_URL;
        }
        if (!TTPUtils.fileExistsInAssets(mLocalPrivacySettingsUrl, TTPFileUtils.getAssetManager(appInfo.getActivity()))) {
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        } else {
            mLocalPrivacySettingsUrl = "file:///android_asset/" + mLocalPrivacySettingsUrl;
        }
    }

    /**
     * Each call builds a fresh web view bound to the store passed at construction.
     */
    TTPFormWebView createFormWebView(){
        return new TTPFormWebView(this.mStore);
    }

    public boolean isGdprJurisdiction() {
        return mConsentState.getJurisdictionType() == JurisdictionType.GDPR;
    }

    boolean isNetworkAvailable() {
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    @Override
    public boolean isPrivacyWebViewDisplayed() {
        return mPrivacyWebViewDisplayed;
    }

    @Override
    public boolean isProviderReady() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller the back press was used to close the open form;
        // otherwise it is left for others.
        if (mPrivacyWebViewDisplayed) {
            mTTPFormWebViewPrivacySettings.closeWebView(null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setAdditionalServices(Analytics analytics, TTPAudience audience) {
        mAnalytics = analytics;
        mAudience = audience;
    }

    @Override
    public void setPopupNotifier(@Nullable PopupNotifier popupNotifier) {
        mPopupNotifier = popupNotifier;
    }

    @Override
    public void setJurisdictionProviders(TTPConsentJurisdictionGDPR ttpConsentJurisdictionGDPR, TTPConsentJurisdictionCCPA ttpConsentJurisdictionCCPA) {
        mConsentJurisdictionGDPR = ttpConsentJurisdictionGDPR;
        mConsentJurisdictionCCPA = ttpConsentJurisdictionCCPA;
    }

    public void showPrivacyFormWebView(@Nullable String privacySettingsLink, @Nullable TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate, @Nullable TTPFormWebView.TTPFormAction formAction) {
        Log.d(TAG, "showPrivacyFormWebView::");
        String url = mLocalPrivacySettingsUrl;
        // A remote link wins only when the network is up and the link is non-empty; offline, or
        // with a null or empty link, the asset URL is kept, and it may itself be null.
        if(isNetworkAvailable()) {
            if(privacySettingsLink != null && !privacySettingsLink.isEmpty()) {
                url = privacySettingsLink;
            }
        }
        // With no usable URL, or a form already open, the call does nothing and the delegate is
        // not notified.
        if(url != null && !mPrivacyWebViewDisplayed) {
            // The flag is set before the view starts, so a repeated call while it is opening is
            // ignored.
            mPrivacyWebViewDisplayed = true;
            mTTPFormWebViewPrivacySettings = createFormWebView();
            // The close callback clears the flag so a later call can open the form again, then
            // informs the caller's delegate if one was given.
            mTTPFormWebViewPrivacySettings.setDelegate(view -> {
                mPrivacyWebViewDisplayed = false;
                if (ttpPrivacySettingsDelegate != null) ttpPrivacySettingsDelegate.onPrivacySettingsPopUpClosed();
            });
            // Both jurisdiction providers must already be set; they register their actions on this
            // view first, and a caller's extra action is mapped after them.
            mConsentJurisdictionCCPA.webFormAddActions(mTTPFormWebViewPrivacySettings);
            mConsentJurisdictionGDPR.webFormAddActions(mTTPFormWebViewPrivacySettings);
            if(formAction != null) {
                mTTPFormWebViewPrivacySettings.mapAction(formAction.actionName, formAction.action);
            }

            // Values are appended as plain text, e.g. consent PA and store s1 give
            // index.html?consentType=PA&store=s1&ttPluginsVersion= followed by the plugin version.
            url += "?consentType=" + mConsentState.getConsentType().toString() + "&store=" + mStore + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion();
            mTTPFormWebViewPrivacySettings.start(url, mAppInfo.getActivity());
        }
    }
}
