/*
 * Audience modes, read by exact name from the audienceMode setting.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum AudienceMode {
    NON_CHILDREN,
    CHILDREN,
    MIXED_UNKNOWN
}
