/*
 * Jurisdictions, stored by name; NONE is read when none is stored.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum JurisdictionType {
    NONE,
    GDPR,
    CCPA
}
