/*
 * Runs the host side once under Robolectric: build an activity, start TTPServiceManager with
 * settings, log-only analytics and a printing popup notifier, then fetch services from its map and
 * call each job one time. Progress is printed to standard output. The consent provider comes from
 * a system property, so the same run covers the default provider or UMP. Every call after setup()
 * uses services looked up from the manager's service map.
 */
package com.syreria.games.idle.gas.station;

import android.app.Activity;

import com.privotec.ttplugins.ttpanalytics.LogAnalytics;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPConsentData;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;
import com.privotec.ttplugins.ttprivacysettings.providers.ITTPConsentProvider;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, as the game's engine does it: start the plug-ins on an activity and use each job
 * once. Run it with: mvn -q test -Dtest=ExampleHost [-DconsentProvider=UMP]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output, including the analytics stub's lines, to the console.
        ShadowLog.stream = System.out;
        // setup() moves the activity through its create, start and resume steps before the
        // plug-ins use it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without -DconsentProvider the provider setting is "TTP". Popups from the plug-ins' GDPR
        // handling are turned on.
        JSONObject settings = new JSONObject().put("store", "google").put("consentProvider", System.getProperty("consentProvider", "TTP")).put("usePSDKGDPRPopups", true);
        TTPServiceManager serviceManager = new TTPServiceManager(activity, settings, new LogAnalytics(),
                (action, requester) -> System.out.println("host: popup action " + action + " from " + requester));
        // The listener is registered before setup() so that it is already in place while setup
        // runs.
        serviceManager.addSetupListener(serviceMap -> System.out.println("host: setup complete, plug-ins version " + TTPServiceManager.getTTPVersion()));
        serviceManager.setup();
        TTPServiceManager.ServiceMap services = serviceManager.getServiceMap();

        // Shows what gotConsent reports for a snapshot built from an empty map.
        System.out.println("host: consent snapshot of an empty map, gotConsent=" + new TTPConsentData(new HashMap<>()).gotConsent());
        RevenueTracker revenueTracker = (RevenueTracker) services.getService(RevenueTracker.class);
        // Two ad types with revenue values of 0.5 and 1.25 are tracked, one call each.
        revenueTracker.trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.5f);
        revenueTracker.trackAdUserProperties(TTPAdType.REWARDED_ADS, 1.25f);

        ITTPConsentProvider consentProvider = (ITTPConsentProvider) services.getService(ITTPConsentProvider.class);
        TTPCachedListenableConsentState consentState = (TTPCachedListenableConsentState) services.getService(TTPCachedListenableConsentState.class);
        // Feeds a server answer of NPA under GDPR directly; the printout shows what the chosen
        // provider stored from it.
        consentProvider.handleServerResponse(consentState, ConsentType.NPA, JurisdictionType.GDPR);
        System.out.println("host: consent " + consentState.getConsentType() + " in " + consentState.getJurisdictionType());

        // The delegate only prints, so the output shows when remote consent becomes ready and when
        // the settings popup closes.
        TTPPrivacySettingsDelegate delegate = new TTPPrivacySettingsDelegate() {
            @Override
            public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
                System.out.println("host: remote consent mode ready, form " + consentFormType);
            }

            @Override
            public void onPrivacySettingsPopUpClosed() {
                System.out.println("host: privacy settings closed");
            }
        };
        TTPConsentJurisdictionGDPR jurisdictionGDPR = (TTPConsentJurisdictionGDPR) services.getService(TTPConsentJurisdictionGDPR.class);
        // The explicit GDPR web form gets the consent URL, the store name used in the settings and
        // the GDPR jurisdiction service fetched above.
        consentProvider.showConsentForm(delegate, ConsentFormType.GDPR, new TTPGDPRExplicitConsentWebViewForm("https://consent.example/gdpr", "google", jurisdictionGDPR));
        // No URL is passed here; the test prints whether a privacy web view ends up displayed.
        consentProvider.showPrivacySettings(null, delegate);
        System.out.println("host: privacy settings shown " + consentProvider.isPrivacyWebViewDisplayed());
        // Prints the boolean that onBackPressed returns right after the privacy settings call.
        System.out.println("host: back press used " + serviceManager.onBackPressed());
    }
}
