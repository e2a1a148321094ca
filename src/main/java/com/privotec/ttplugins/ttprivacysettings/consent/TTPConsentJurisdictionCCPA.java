/*
 * Adds a ccpaOptOut action to a form; the action rewrites only the consent type in the shared
 * state and leaves the jurisdiction as stored.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

/**
 * CCPA's form action: the page's {"optOut": bool} becomes the user's explicit consent.
 */
public class TTPConsentJurisdictionCCPA {
    private final TTPCachedListenableConsentState mConsentState;

    public TTPConsentJurisdictionCCPA(TTPCachedListenableConsentState consentState) {
        mConsentState = consentState;
    }

    public void webFormAddActions(TTPFormWebView formWebView) {
        // A missing optOut counts as false, so {} records PA and {"optOut":true} records NPA.
        formWebView.mapAction("ccpaOptOut", options ->
                mConsentState.setUserExplicitConsent(options.optBoolean("optOut") ? ConsentType.NPA : ConsentType.PA));
    }
}
