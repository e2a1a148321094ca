/*
 * Takes one ad's revenue; the tests show totals accumulating per type.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;

public interface RevenueTracker {
    void trackAdUserProperties(TTPAdType adType, float revenue);
}
