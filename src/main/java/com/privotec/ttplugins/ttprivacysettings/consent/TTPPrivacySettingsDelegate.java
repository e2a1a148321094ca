package com.privotec.ttplugins.ttprivacysettings.consent;

/**
 * The host's side of the privacy settings.
 */
public interface TTPPrivacySettingsDelegate {
    void onRemoteConsentModeReady(ConsentFormType consentFormType);

    /**
     * In the tests, called when a form is closed by its close action or by a back press.
     */
    void onPrivacySettingsPopUpClosed();
}
