/*
 * Consent values, stored by name; UNKNOWN is read when none is stored.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    UNKNOWN,
    PA,
    NPA,
    UA,
    NE
}
