/*
 * Each show() builds a fresh form web view, maps the GDPR jurisdiction's gdprConsent action on it
 * and loads the stored URL, so the page's answer lands in the shared consent state. The network
 * check is left to the caller.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * The explicit GDPR consent form, a remote page that opens only online.
 */
public class TTPGDPRExplicitConsentWebViewForm {
    private static final String TAG = TTPGDPRExplicitConsentWebViewForm.class.getSimpleName();
    private final String mUrl;
    private final String mStore;
    private final TTPConsentJurisdictionGDPR mConsentJurisdictionGDPR;

    public TTPGDPRExplicitConsentWebViewForm(String url, String store, TTPConsentJurisdictionGDPR consentJurisdictionGDPR) {
        mUrl = url;
        mStore = store;
        mConsentJurisdictionGDPR = consentJurisdictionGDPR;
    }

    /**
     * Returns true when the form was opened.
     */
    public boolean show(boolean networkAvailable, Activity activity, @Nullable Analytics analytics) {
        // Offline, nothing is built or logged.
        if (!networkAvailable) {
            Log.d(TAG, "show: no network, the form is not shown");
            return false;
        }
        // No delegate is set, so closing this form notifies no one from here.
        TTPFormWebView formWebView = new TTPFormWebView(mStore);
        mConsentJurisdictionGDPR.webFormAddActions(formWebView);
        formWebView.start(mUrl, activity);
        if (analytics != null) {
            // Logged only once the form has started; analytics may be null.
            analytics.logEvent(4L, "ttpGdprExplicitConsentForm", new JSONObject(), false);
        }
        return true;
    }
}
