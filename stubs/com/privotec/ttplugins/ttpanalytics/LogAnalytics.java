// Stand-in for the host's analytics service, which is not rebuilt here: it writes each event and
// user property to the log.
package com.privotec.ttplugins.ttpanalytics;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.Map;

import org.json.JSONObject;

public class LogAnalytics implements Analytics {
    private static final String TAG = LogAnalytics.class.getSimpleName();

    @Override
    public void setUserProperties(Map<String, String> userProperties) {
        for (Map.Entry<String, String> userProperty : userProperties.entrySet()) {
            Log.d(TAG, "userProperty: " + userProperty.getKey() + "=" + userProperty.getValue());
        }
    }

    @Override
    public void logEvent(long eventType, String eventName, JSONObject params, boolean immediately) {
        Log.d(TAG, "event: type=" + eventType + ", name=" + eventName + ", params=" + params + ", immediately=" + immediately);
    }
}
