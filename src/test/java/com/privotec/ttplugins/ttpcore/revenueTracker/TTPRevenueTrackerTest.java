/*
 * Exercises the revenue tracker through a full TestHost setup and reads the results from the user
 * properties it receives. Local storage is app-wide SharedPreferences, so a second TestHost in one
 * test sees the first one's stored totals. Tests can also seed per-type data under the TTPAdType
 * name before setup. Counts come out as whole numbers and revenues as float text.
 */
package com.privotec.ttplugins.ttpcore.revenueTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.RevenueTracker;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType;
import com.privotec.ttplugins.ttprivacysettings.providers.ConsentProviderTTP;
import com.privotec.ttplugins.ttprivacysettings.providers.ITTPConsentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTPRevenueTrackerTest {
    private final TestHost mHost = new TestHost();

    private RevenueTracker revenueTracker(TTPServiceManager serviceManager) {
        return (RevenueTracker) serviceManager.getServiceMap().getService(RevenueTracker.class);
    }

    @Test
    public void setupRegistersTheServicesAndCompletesOnce() throws Exception {
        TTPServiceManager serviceManager = mHost.start("{\"store\":\"google\"}");
        TTPServiceManager.ServiceMap services = serviceManager.getServiceMap();

        // One completion, reached inside setup(), since the default TTP provider is ready straight
        // away.
        assertEquals(1, mHost.setupCompleteCount);
        assertSame(mHost, services.getService(Analytics.class));
        assertTrue(services.getService(RevenueTracker.class) instanceof TTPRevenueTracker);
        // No consentProvider key, so the TTP provider is chosen.
        assertTrue(services.getService(ITTPConsentProvider.class) instanceof ConsentProviderTTP);
        // With no form open, no service uses the back press.
        assertFalse(serviceManager.onBackPressed());
    }

    @Test
    public void countsAndRevenueGoOnAfterARestart() throws Exception {
        RevenueTracker revenueTracker = revenueTracker(mHost.start("{}"));
        revenueTracker.trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.5f);
        revenueTracker.trackAdUserProperties(TTPAdType.REWARDED_ADS, 1.25f);
        assertEquals("1", mHost.userProperties.get("ttpInterShows"));
        assertEquals("0.5", mHost.userProperties.get("ttpInterRev"));
        assertEquals("1.25", mHost.userProperties.get("ttpRvRev"));
        // 0.5 + 1.25 = 1.75 across both ad types.
        assertEquals("1.75", mHost.userProperties.get("ttpAdRev"));

        TestHost restartedHost = new TestHost();
        revenueTracker(restartedHost.start("{}")).trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.25f);

        // Stored counts carry over: shows 1 + 1 = 2, interstitial revenue 0.5 + 0.25 = 0.75, total
        // 1.75 + 0.25 = 2.0.
        assertEquals("2", restartedHost.userProperties.get("ttpInterShows"));
        assertEquals("0.75", restartedHost.userProperties.get("ttpInterRev"));
        assertEquals("2.0", restartedHost.userProperties.get("ttpAdRev"));
    }

    @Test
    public void anAdTypeOutsideTheSwitchOnlyAddsToTheTotal() throws Exception {
        RevenueTracker revenueTracker = revenueTracker(mHost.start("{}"));
        revenueTracker.trackAdUserProperties(TTPAdType.BANNERS, 0.5f);
        // BANNERS writes only the total, 0.5.
        assertEquals(1, mHost.userProperties.size());
        assertEquals("0.5", mHost.userProperties.get("ttpAdRev"));

        revenueTracker.trackAdUserProperties(TTPAdType.INTERSTITIALS, 0.25f);

        assertEquals("1", mHost.userProperties.get("ttpInterShows"));
        assertEquals("0.25", mHost.userProperties.get("ttpInterRev"));
        // 0.5 from the banner plus 0.25 gives 0.75.
        assertEquals("0.75", mHost.userProperties.get("ttpAdRev"));
        // Nothing is stored under the BANNERS name.
        assertNull(new TTPLocalStorage(mHost.activity).getString(TTPAdType.BANNERS.name()));
    }

    @Test
    public void malformedStoredDataStartsFromWhatCanBeRead() throws Exception {
        TTPLocalStorage localStorage = new TTPLocalStorage(mHost.activity);
        // With unreadable JSON the interstitial counts start from zero, giving 1 show and 1.0.
        localStorage.setString(TTPAdType.INTERSTITIALS.name(), "{not json");
        // Partial JSON keeps its 4 shows, giving 5, while the missing revenue starts at zero,
        // giving 2.0.
        localStorage.setString(TTPAdType.REWARDED_ADS.name(), "{\"numOfShows\":4}");
        RevenueTracker revenueTracker = revenueTracker(mHost.start("{}"));

        revenueTracker.trackAdUserProperties(TTPAdType.INTERSTITIALS, 1.0f);
        revenueTracker.trackAdUserProperties(TTPAdType.REWARDED_ADS, 2.0f);

        assertEquals("1", mHost.userProperties.get("ttpInterShows"));
        assertEquals("1.0", mHost.userProperties.get("ttpInterRev"));
        assertEquals("5", mHost.userProperties.get("ttpRvShows"));
        assertEquals("2.0", mHost.userProperties.get("ttpRvRev"));
    }
}
