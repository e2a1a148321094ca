/*
 * Contract that TTPServiceManager drives during setup: the three setters, then manageConsent(),
 * then isProviderReady(). The tests then call handleServerResponse and open forms through
 * showPrivacySettings and showConsentForm. They read the results from the shared consent state,
 * the delegate and the popup notifier.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

public interface ITTPConsentProvider {
    /**
     * In the tests the server's consent type ends up in later privacy form URLs; for example, NPA
     * appears as consentType=NPA.
     */
    void handleServerResponse(TTPConsentState ttpConsentState, ConsentType consentType, JurisdictionType jurisdictionType);

    boolean hasUserConsentedToPersonalizedAds();

    boolean hasUserGrantedConsentToPersonalData();

    boolean isPrivacyWebViewDisplayed();

    boolean isProviderReady();

    void manageConsent();

    void setAdditionalServices(Analytics analytics, TTPAudience audience);

    void setJurisdictionProviders(TTPConsentJurisdictionGDPR ttpConsentJurisdictionGDPR, TTPConsentJurisdictionCCPA ttpConsentJurisdictionCCPA);

    void setPopupNotifier(PopupNotifier popupNotifier);

    void showConsentForm(TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate, ConsentFormType consentFormType, TTPGDPRExplicitConsentWebViewForm ttpgdprExplicitConsentWebViewForm);

    /**
     * The tests show that a null link, or no network, opens the bundled asset form instead of the
     * link.
     */
    void showPrivacySettings(String privacySettingsLink, TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate);
}
