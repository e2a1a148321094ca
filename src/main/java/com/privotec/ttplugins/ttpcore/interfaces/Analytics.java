/*
 * Host analytics hook; the revenue tests read ad totals passed through setUserProperties.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import java.util.Map;

import org.json.JSONObject;

/**
 * The host's analytics service.
 */
public interface Analytics {
    void setUserProperties(Map<String, String> userProperties);

    void logEvent(long eventType, String eventName, JSONObject params, boolean immediately);
}
