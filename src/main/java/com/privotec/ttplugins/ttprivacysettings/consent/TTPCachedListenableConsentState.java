/*
 * Keeps the consent type and jurisdiction as enum names under two TTPLocalStorage keys and reads
 * them back on every get. Any instance over the same storage therefore sees the latest values,
 * even after a restart. setConsent replaces both values, while setUserExplicitConsent replaces
 * only the type and keeps the stored jurisdiction.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;

/**
 * The consent type and jurisdiction, kept in local storage so that they survive a restart.
 */
public class TTPCachedListenableConsentState implements TTPConsentState {
    private static final String TAG = TTPCachedListenableConsentState.class.getSimpleName();
    private static final String CONSENT_TYPE_KEY = "consentType";
    private static final String JURISDICTION_TYPE_KEY = "jurisdictionType";
    private final TTPLocalStorage mLocalStorage;

    public TTPCachedListenableConsentState(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
    }

    @Override
    public void setConsent(ConsentType consentType, JurisdictionType jurisdictionType) {
        Log.d(TAG, "setConsent: consentType=" + consentType + ", jurisdictionType=" + jurisdictionType);
        mLocalStorage.setString(CONSENT_TYPE_KEY, consentType.name());
        mLocalStorage.setString(JURISDICTION_TYPE_KEY, jurisdictionType.name());
    }

    public void setUserExplicitConsent(ConsentType consentType) {
        Log.d(TAG, "setUserExplicitConsent: consentType=" + consentType);
        // Both jurisdictions' form actions write through here.
        mLocalStorage.setString(CONSENT_TYPE_KEY, consentType.name());
    }

    public ConsentType getConsentType() {
        String consentType = mLocalStorage.getString(CONSENT_TYPE_KEY);
        // A never-written key gives UNKNOWN; stored text that names no constant makes valueOf
        // throw IllegalArgumentException.
        return consentType == null ? ConsentType.UNKNOWN : ConsentType.valueOf(consentType);
    }

    public JurisdictionType getJurisdictionType() {
        String jurisdictionType = mLocalStorage.getString(JURISDICTION_TYPE_KEY);
        // Same rule, with NONE for a never-written key.
        return jurisdictionType == null ? JurisdictionType.NONE : JurisdictionType.valueOf(jurisdictionType);
    }
}
