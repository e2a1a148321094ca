/*
 * Ad kinds; the tests show BANNERS adding only to ttpAdRev.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public enum TTPAdType {
    INTERSTITIALS,
    REWARDED_ADS,
    BANNERS
}
