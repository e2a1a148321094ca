/*
 * Adds a gdprConsent action to a form; the action rewrites only the consent type and leaves the
 * stored jurisdiction.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

/**
 * GDPR's form action: the page's {"accept": bool} becomes the user's explicit consent.
 */
public class TTPConsentJurisdictionGDPR {
    private final TTPCachedListenableConsentState mConsentState;

    public TTPConsentJurisdictionGDPR(TTPCachedListenableConsentState consentState) {
        mConsentState = consentState;
    }

    public void webFormAddActions(TTPFormWebView formWebView) {
        // A missing accept counts as false: {"accept":true} records PA, while {} or
        // {"accept":false} records NPA.
        formWebView.mapAction("gdprConsent", options ->
                mConsentState.setUserExplicitConsent(options.optBoolean("accept") ? ConsentType.PA : ConsentType.NPA));
    }
}
