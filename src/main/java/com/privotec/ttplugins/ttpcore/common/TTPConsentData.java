/*
 * Turns a loosely typed map of consent flags into typed fields that are read through getters.
 * Absent keys fall back to fixed defaults.
 */
package com.privotec.ttplugins.ttpcore.common;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class TTPConsentData {
    boolean tagForChildDirectedTreatment;
    boolean isUA;
    boolean gotConsent;
    boolean isInEU;
    boolean isCcpaJurisdiction;
    String version;

    public TTPConsentData(@Nonnull HashMap<String, Object> data) {
        // A present key is cast to Boolean. A non-Boolean value throws ClassCastException, and a
        // null value throws NullPointerException on unboxing.
        this.tagForChildDirectedTreatment = data.containsKey("tagForChildDirectedTreatment") && (Boolean) data.get("tagForChildDirectedTreatment");
        this.isUA = data.containsKey("isUA") && (Boolean) data.get("isUA");
        // gotConsent is the only flag that defaults to true when its key is absent. The other
        // flags default to false.
        this.gotConsent = !data.containsKey("gotConsent") || (Boolean) data.get("gotConsent");
        this.isInEU = data.containsKey("isInEU") && (Boolean) data.get("isInEU");
        this.isCcpaJurisdiction = data.containsKey("isCcpaJurisdiction") && (Boolean) data.get("isCcpaJurisdiction");
        // An absent key gives an empty string. A key present with a null value leaves version
        // null.
        this.version = data.containsKey("version") ? (String) data.get("version") : "";
    }

    public String getVersion() {
        return this.version;
    }

    public boolean gotConsent() {
        return this.gotConsent;
    }

    public boolean isCcpaJurisdiction() {
        return this.isCcpaJurisdiction;
    }

    public boolean isInEU() {
        return this.isInEU;
    }

    public boolean isUA() {
        return this.isUA;
    }

    public boolean tagForChildDirectedTreatment() {
        return this.tagForChildDirectedTreatment;
    }
}
