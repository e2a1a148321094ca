/*
 * Write side of consent; the cached state persists both values to local storage.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;

public interface TTPConsentState {
    void setConsent(ConsentType consentType, JurisdictionType jurisdictionType);
}
