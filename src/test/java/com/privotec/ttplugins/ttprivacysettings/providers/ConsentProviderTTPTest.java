/*
 * Drives the TTP consent provider through a full setup and the TestHost's fake page. The tests
 * check which form URL loads, what the page's messages store, and what the delegate and popup
 * notifier receive. Each start() applies a server response with the given consent type under GDPR,
 * and that type shows up in later privacy form URLs. LOCAL_FORM is the bundled asset page used
 * when there is no link or no network. EXPLICIT_FORM is the remote page given to the explicit
 * consent form, which loads it unchanged.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsentJurisdictionGDPR;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPGDPRExplicitConsentWebViewForm;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsentProviderTTPTest {
    private static final String LOCAL_FORM = "file:///android_asset/privacyForm/index.html?consentType=";
    private static final String EXPLICIT_FORM = "https://consent.test/gdpr";
    private final TestHost mHost = new TestHost();
    /**
     * Delegate calls in order: form type names, or "closed".
     */
    private final List<String> mDelegateCalls = new ArrayList<>();
    private final TTPPrivacySettingsDelegate mDelegate = new TTPPrivacySettingsDelegate() {
        @Override
        public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
            mDelegateCalls.add(consentFormType.name());
        }

        @Override
        public void onPrivacySettingsPopUpClosed() {
            mDelegateCalls.add("closed");
        }
    };
    private TTPServiceManager mServiceManager;

    private ITTPConsentProvider start(String settings, ConsentType serverConsent) throws Exception {
        mServiceManager = mHost.start(settings);
        ITTPConsentProvider provider = (ITTPConsentProvider) mServiceManager.getServiceMap().getService(ITTPConsentProvider.class);
        // Hands in the registered state, so the provider writes where the tests read.
        provider.handleServerResponse(consentState(mServiceManager), serverConsent, JurisdictionType.GDPR);
        return provider;
    }

    private static TTPCachedListenableConsentState consentState(TTPServiceManager serviceManager) {
        return (TTPCachedListenableConsentState) serviceManager.getServiceMap().getService(TTPCachedListenableConsentState.class);
    }

    private void showConsentForm(ITTPConsentProvider provider) {
        TTPConsentJurisdictionGDPR jurisdictionGDPR = (TTPConsentJurisdictionGDPR) mServiceManager.getServiceMap().getService(TTPConsentJurisdictionGDPR.class);
        // Uses the registered GDPR jurisdiction, so the page's gdprConsent reaches the same state.
        provider.showConsentForm(mDelegate, ConsentFormType.GDPR, new TTPGDPRExplicitConsentWebViewForm(EXPLICIT_FORM, "google", jurisdictionGDPR));
    }

    @Test
    public void privacySettingsFormStoresTheChoiceAndCloses() throws Exception {
        ITTPConsentProvider provider = start("{\"consentProvider\":\"TTP\",\"store\":\"google\"}", ConsentType.NPA);

        // A null link opens the local form with consentType, store and plug-in version appended.
        provider.showPrivacySettings(null, mDelegate);
        assertEquals(LOCAL_FORM + "NPA&store=google&ttPluginsVersion=" + TTPServiceManager.getTTPVersion(), mHost.formUrl());
        // accept true records PA over the server's NPA.
        mHost.postMessage("gdprConsent", "{\"accept\":true}");
        mHost.postMessage("close", "{}");

        // close removes the view, and the delegate hears it once.
        assertNull(mHost.formWebView());
        assertEquals(List.of("closed"), mDelegateCalls);
        // A fresh host reads PA back, so the choice persisted.
        assertEquals(ConsentType.PA, consentState(new TestHost().start("{}")).getConsentType());
    }

    @Test
    public void backPressClosesTheOnlyFormOpen() throws Exception {
        ITTPConsentProvider provider = start("{}", ConsentType.PA);
        provider.showPrivacySettings("https://privacy.test/form", mDelegate);
        // Ignored while a form is displayed: the top view still shows the first link.
        provider.showPrivacySettings("https://privacy.test/other", mDelegate);
        // A link gets the query appended after "?".
        assertTrue(mHost.formUrl().startsWith("https://privacy.test/form?consentType=PA&"));

        // A registered service uses the back press to close the open form.
        assertTrue(mServiceManager.onBackPressed());

        assertNull(mHost.formWebView());
        assertEquals(List.of("closed"), mDelegateCalls);
        // With nothing open, the result is false.
        assertFalse(mServiceManager.onBackPressed());
    }

    @Test
    public void offlineTheLocalFormOpensInsteadOfTheLink() throws Exception {
        ITTPConsentProvider provider = start("{}", ConsentType.NPA);
        mHost.goOffline();

        provider.showPrivacySettings("https://privacy.test/form", mDelegate);

        // Offline, the local form replaces the link and still carries NPA.
        assertTrue(mHost.formUrl().startsWith(LOCAL_FORM + "NPA&"));
    }

    @Test
    public void privacySettingsOpenOnlyInNpaOrPa() throws Exception {
        ITTPConsentProvider provider = start("{}", ConsentType.UNKNOWN);

        provider.showPrivacySettings(null, mDelegate);

        // With UNKNOWN consent no form opens.
        assertNull(mHost.formWebView());
        assertFalse(provider.isPrivacyWebViewDisplayed());
    }

    @Test
    public void providerPopupsOpenTheExplicitConsentForm() throws Exception {
        ITTPConsentProvider provider = start("{\"usePSDKGDPRPopups\":true}", ConsentType.UNKNOWN);

        showConsentForm(provider);
        // The explicit form URL is loaded as given, with nothing appended.
        assertEquals(EXPLICIT_FORM, mHost.formUrl());
        mHost.postMessage("gdprConsent", "{\"accept\":false}");

        // Only PAUSE is recorded; the page never posted close.
        assertEquals(List.of(PopupNotifier.Action.PAUSE), mHost.popupActions);
        // The delegate hears NONE, not the GDPR type that was asked for.
        assertEquals(List.of("NONE"), mDelegateCalls);
        assertEquals(1, mHost.events.size());
        // accept false records NPA.
        assertEquals(ConsentType.NPA, consentState(mServiceManager).getConsentType());
    }

    @Test
    public void providerPopupsOfflineOpenNothing() throws Exception {
        ITTPConsentProvider provider = start("{\"usePSDKGDPRPopups\":true}", ConsentType.UNKNOWN);
        mHost.goOffline();

        showConsentForm(provider);

        // Offline: no view, no pause request and no delegate call.
        assertNull(mHost.formWebView());
        assertTrue(mHost.popupActions.isEmpty());
        assertTrue(mDelegateCalls.isEmpty());
    }

    @Test
    public void withoutProviderPopupsTheAskedFormTypeIsHandedBack() throws Exception {
        ITTPConsentProvider provider = start("{\"usePSDKGDPRPopups\":false}", ConsentType.UNKNOWN);

        showConsentForm(provider);

        assertNull(mHost.formWebView());
        // With provider popups off no form opens, and the delegate gets GDPR back.
        assertEquals(List.of("GDPR"), mDelegateCalls);
    }
}
