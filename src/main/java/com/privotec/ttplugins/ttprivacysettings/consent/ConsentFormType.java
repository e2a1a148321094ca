/*
 * Form kinds passed to showConsentForm and back through onRemoteConsentModeReady.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

public enum ConsentFormType {
    NONE,
    GDPR
}
