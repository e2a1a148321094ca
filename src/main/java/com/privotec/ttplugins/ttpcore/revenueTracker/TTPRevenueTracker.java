/*
 * Keeps a running show count and revenue sum for interstitial and rewarded ads, plus a revenue
 * total across all ad types, and reports them to analytics as user properties. The constructor
 * loads the persisted values from local storage. Each trackAdUserProperties call updates the
 * matching in-memory record, writes it back as JSON under the ad type's name, adds the revenue to
 * the total, stores that under its own key and then sends the properties. The Analytics reference
 * is refreshed once service setup completes.
 */
package com.privotec.ttplugins.ttpcore.revenueTracker;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPRevenueTracker implements RevenueTracker {
    private static final String TAG = TTPRevenueTracker.class.getSimpleName();
    private TTPAdUserProperties mIntersUserProperties;
    private TTPAdUserProperties mRvsUserProperties;
    private float mTotalAccumulatedAdRevenue = 0.0f;
    private TTPLocalStorage mLocalStorage;
    private Analytics mAnalytics;

    public TTPRevenueTracker(TTPServiceManager.ServiceMap ms) {
        Log.d(TAG, "init");
        mLocalStorage = (TTPLocalStorage) ms.getService(TTPLocalStorage.class);
        mAnalytics = (Analytics) ms.getService(Analytics.class);
        ((TTPServiceManager)ms.getService(TTPServiceManager.class)).addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap ms) {
                mAnalytics = (Analytics)ms.getService(Analytics.class);
            }
        });
        // This must run after mLocalStorage is assigned, because loading reads from it.
        loadStoredValues();
    }

    @Override
    public void trackAdUserProperties(TTPAdType adType, float revenue) {
        Log.d(TAG, "trackAdUserProperties: adType=" + adType.name() + ", revenue=" + revenue);
        TTPAdUserProperties details = null;

        // Ad types other than these two leave details null. Their revenue still goes into the
        // total and is reported with zero shows.
        switch (adType) {
            case INTERSTITIALS:
                details = calculateAdUserProperties(mIntersUserProperties, revenue);
                mIntersUserProperties = details;
                updateAdShowsLocalDetails(adType, details);
                break;
            case REWARDED_ADS:
                details = calculateAdUserProperties(mRvsUserProperties, revenue);
                mRvsUserProperties = details;
                updateAdShowsLocalDetails(adType, details);
                break;
        }
        mTotalAccumulatedAdRevenue += revenue;
        mLocalStorage.setFloat("totalAccumulatedAdRevenue", mTotalAccumulatedAdRevenue);
        if (details != null) {
            trackUserProperties(adType, details.accumulatedAdRevenue, details.numOfShows, mTotalAccumulatedAdRevenue);
        } else {
            // Because the argument is a null String, String.valueOf gives the text "null" for the
            // per-type revenue property.
            trackUserProperties(adType, null, 0, mTotalAccumulatedAdRevenue);
        }
    }

    /**
     * Mutates and returns the same record, or a new zero record if none exists. For example, {1,
     * "0.5"} with revenue 0.25 becomes {2, "0.75"}. A stored revenue string that is not numeric
     * makes Float.parseFloat throw.
     */
    private TTPAdUserProperties calculateAdUserProperties(TTPAdUserProperties properties, float revenue) {
        if (properties == null) {
            properties = new TTPAdUserProperties(0, "0");
        }

        properties.numOfShows += 1;
        properties.accumulatedAdRevenue = String.valueOf(Float.parseFloat(properties.accumulatedAdRevenue) + revenue);

        return properties;
    }

    /**
     * Returns a zero record when nothing is stored or the JSON does not parse. Fields missing from
     * valid JSON default to 0 and "0".
     */
    private TTPAdUserProperties loadLocalValue(TTPAdType adType) {
        long  numOfShows = 0;
        String accumulatedAdRevenue = "0";
        String loadedString = mLocalStorage.getString(adType.name());

        Log.d(TAG, "loadLocalValue: adType = " + adType.name() + ", loadedString = " + loadedString);

        if (loadedString == null || loadedString.isEmpty()) {
            return new TTPAdUserProperties(0, "0");
        }

        try {
            JSONObject jsonObject = new JSONObject(loadedString);
            accumulatedAdRevenue = jsonObject.optString("accumulatedAdRevenue", "0");
            numOfShows = jsonObject.optLong("numOfShows", 0);

        } catch (JSONException e) {
            e.printStackTrace();
            return  new TTPAdUserProperties(0, "0");

        }
        return  new TTPAdUserProperties(numOfShows, accumulatedAdRevenue);
    }

    private void loadStoredValues() {
        mIntersUserProperties = loadLocalValue(TTPAdType.INTERSTITIALS);
        mRvsUserProperties = loadLocalValue(TTPAdType.REWARDED_ADS);
        // The total is stored separately from the per-type sums, so it also counts revenue from
        // other ad types.
        mTotalAccumulatedAdRevenue = mLocalStorage.getFloat("totalAccumulatedAdRevenue", 0.0f);
        Log.d(TAG, "loadLocalValue mTotalAccumulatedAdRevenue = " + mTotalAccumulatedAdRevenue);
    }

    /**
     * Serialises the record as {"numOfShows": n, "accumulatedAdRevenue": s}. If a put throws,
     * whatever was already added is still saved.
     */
    private void updateAdShowsLocalDetails(TTPAdType adType, TTPAdUserProperties properties) {
        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name());
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("numOfShows", properties.numOfShows);
            jsonObject.put("accumulatedAdRevenue", properties.accumulatedAdRevenue);
        } catch (JSONException e) {
            Log.d(TAG, "updateAdShowsLocalDetails: exception = " + e.getMessage());
            e.printStackTrace();
        }
        mLocalStorage.setString(adType.name(), jsonObject.toString());

        Log.d(TAG, "updateAdShowsLocalDetails: adType = " + adType.name() + ", adShowString = " + jsonObject);
    }

    /**
     * Interstitials use the keys ttpInterShows and ttpInterRev, and rewarded ads use ttpRvShows
     * and ttpRvRev. ttpAdRev is always added, so other ad types send only the total.
     */
    private void trackUserProperties(TTPAdType adType, String accumulatedAdRevenue, long numOfShows, float totalAdRev) {
        Map<String, String> userProperties = new HashMap<>();

        switch (adType){
            case INTERSTITIALS:
                userProperties.put("ttpInterShows",  String.valueOf(numOfShows));
                userProperties.put("ttpInterRev",  String.valueOf(accumulatedAdRevenue));
                break;
            case REWARDED_ADS:
                userProperties.put("ttpRvShows", String.valueOf(numOfShows));
                userProperties.put("ttpRvRev", String.valueOf(accumulatedAdRevenue));
                break;
        }
        userProperties.put("ttpAdRev", String.valueOf(totalAdRev));

        StringBuilder log = new StringBuilder();
        log.append("trackUserProperties: ");
        // Keys appear in HashMap iteration order, not insertion order.
        for (String key : userProperties.keySet()) {
            log.append(key + "=" + userProperties.get(key)).append(", ");
        }
        Log.d(TAG, log.toString());
        if (mAnalytics != null) {
            mAnalytics.setUserProperties(userProperties);
        }
    }

    /**
     * Mutable holder shared by reference with the tracker fields. Revenue is kept as decimal text
     * so it can be written to JSON and sent as a string property.
     */
    private class TTPAdUserProperties {
        private long numOfShows;
        private String accumulatedAdRevenue;

        TTPAdUserProperties(long numOfShows, String accumulatedAdRevenue) {
            this.numOfShows = numOfShows;
            this.accumulatedAdRevenue = accumulatedAdRevenue;
        }
    }
}
