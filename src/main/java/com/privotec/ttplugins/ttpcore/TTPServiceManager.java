/*
 * Builds every plug-in service in a fixed order and registers each under a class key in one map,
 * which other services and the host read through ServiceMap. The consent provider is chosen from
 * the settings, given the analytics, audience, jurisdictions and popup notifier, and then started
 * with manageConsent(). Completion reaches the setup listeners once. That happens at once when the
 * provider reports ready right after manageConsent(), or later through the callback the UMP
 * provider holds. Listeners must be added before completion; one added afterwards is never called.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;
import com.privotec.ttplugins.ttpcore.revenueTracker.TTPRevenueTracker;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionCCPA;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderTTP;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderUMP;
import com.privotec.ttplugins.ttprivacysettings.providers.ITTPConsentProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * The plug-ins' start: the host builds it with its activity and settings and calls setup(), which
 * creates and registers every service. Setup completes once the consent provider is ready.
 */
public class TTPServiceManager {
    private static final String TAG = TTPServiceManager.class.getSimpleName();
    private static final String TTP_VERSION = "1.0.0";
    private final Activity mActivity;
    private final JSONObject mSettings;
    @Nullable
    private final Analytics mAnalytics;
    @Nullable
    private final PopupNotifier mPopupNotifier;
    /**
     * Insertion order is kept, so onBackPressed() asks services in the order setup() registered
     * them; null values, such as an absent analytics, are allowed.
     */
    private final Map<Class<?>, Object> mServices = new LinkedHashMap<>();
    private final List<TTPSetupListener> mSetupListeners = new ArrayList<>();
    /**
     * Reads mServices at call time, so a holder sees services registered after it got the map; an
     * unregistered class gives null.
     */
    private final ServiceMap mServiceMap = mServices::get;
    private boolean mSetupComplete = false;

    public interface ServiceMap {
        Object getService(Class<?> serviceClass);
    }

    public TTPServiceManager(Activity activity, JSONObject settings, @Nullable Analytics analytics, @Nullable PopupNotifier popupNotifier) {
        mActivity = activity;
        mSettings = settings;
        mAnalytics = analytics;
        mPopupNotifier = popupNotifier;
    }

    public static String getTTPVersion() {
        return TTP_VERSION;
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }

    public void addSetupListener(TTPSetupListener setupListener) {
        mSetupListeners.add(setupListener);
    }

    public void setup() {
        Log.d(TAG, "setup: settings=" + mSettings);
        // The manager registers itself so services can reach it through the map.
        mServices.put(TTPServiceManager.class, this);
        TTPAppInfo appInfo = new TTPAppInfo(mActivity);
        mServices.put(TTPAppInfo.class, appInfo);
        TTPLocalStorage localStorage = new TTPLocalStorage(mActivity);
        mServices.put(TTPLocalStorage.class, localStorage);
        mServices.put(Analytics.class, mAnalytics);
        mServices.put(PopupNotifier.class, mPopupNotifier);
        // The tracker gets only the map; entries put below this line are still visible to it,
        // because each lookup happens when it is made.
        mServices.put(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));
        // The name must match a constant exactly: a missing key gives NON_CHILDREN and "CHILDREN"
        // gives CHILDREN, but "children" makes valueOf throw and stops setup with the earlier
        // services already registered.
        TTPAudience audience = new TTPAudience(AudienceMode.valueOf(mSettings.optString("audienceMode", AudienceMode.NON_CHILDREN.name())));
        mServices.put(TTPAudience.class, audience);
        // Both jurisdictions share this one state, so their form actions write the same stored
        // consent type.
        TTPCachedListenableConsentState consentState = new TTPCachedListenableConsentState(localStorage);
        mServices.put(TTPCachedListenableConsentState.class, consentState);
        TTPConsentJurisdictionGDPR jurisdictionGDPR = new TTPConsentJurisdictionGDPR(consentState);
        mServices.put(TTPConsentJurisdictionGDPR.class, jurisdictionGDPR);
        TTPConsentJurisdictionCCPA jurisdictionCCPA = new TTPConsentJurisdictionCCPA(consentState);
        mServices.put(TTPConsentJurisdictionCCPA.class, jurisdictionCCPA);

        String store = mSettings.optString("store", "google");
        ITTPConsentProvider consentProvider;
        // Only the exact string UMP picks UMP; a missing key gives an empty string, and any other
        // value, including "ump", falls to the TTP provider.
        if ("UMP".equals(mSettings.optString("consentProvider"))) {
            consentProvider = new ConsentProviderUMP(appInfo, consentState, store, this::completeSetup);
        } else {
            consentProvider = new ConsentProviderTTP(appInfo, consentState, store, mSettings.optBoolean("usePSDKGDPRPopups"));
        }
        // This wiring comes before manageConsent(), so the provider holds its services before
        // consent handling starts.
        consentProvider.setAdditionalServices(mAnalytics, audience);
        consentProvider.setJurisdictionProviders(jurisdictionGDPR, jurisdictionCCPA);
        consentProvider.setPopupNotifier(mPopupNotifier);
        mServices.put(ITTPConsentProvider.class, consentProvider);
        consentProvider.manageConsent();
        // Covers a provider that is ready straight after manageConsent(); with the TTP provider
        // the tests see completion happen here, inside setup().
        if (consentProvider.isProviderReady()) {
            completeSetup();
        }
    }

    /**
     * Called when the consent provider is ready; the setup listeners are called only the first time.
     */
    private void completeSetup() {
        if (mSetupComplete) {
            return;
        }
        // Set before the listeners run, so a second call, whether from the provider's callback or
        // from a listener, returns at the guard.
        mSetupComplete = true;
        Log.d(TAG, "completeSetup");
        for (TTPSetupListener setupListener : mSetupListeners) {
            setupListener.onSetupComplete(mServiceMap);
        }
    }

    /**
     * Hands the host's back press to the services that listen for it; true when one used it.
     */
    public boolean onBackPressed() {
        // The first service returning true stops the pass; null entries fail instanceof and are
        // skipped. Before setup() the map is empty and the result is false.
        for (Object service : mServices.values()) {
            if (service instanceof AppLifeCycleOptionalListener && ((AppLifeCycleOptionalListener) service).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
