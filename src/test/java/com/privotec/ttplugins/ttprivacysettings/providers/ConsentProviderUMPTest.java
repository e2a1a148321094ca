/*
 * Robolectric tests that start the plug-ins through TestHost with the UMP consent provider and an
 * audience mode, then check the resulting consent state. The `start` helper keeps the
 * consent-state service in `mConsentState`, which the other helpers read, so each test calls
 * `start` first. `choose` clicks a button on the latest dialog. `serverAnswer` feeds a server
 * reply and reads back the stored consent type. `storeTCFString` writes the purpose string the
 * provider reads. Each test checks how a form choice, a stored string, the audience mode or being
 * offline decides the consent type, the events, the popup actions and readiness.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.privotec.ttplugins.TestHost;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPCachedListenableConsentState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentProviderUMPTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh host with
     * empty event, popup and setup counters.
     */
    private final TestHost mHost = new TestHost();
    private TTPCachedListenableConsentState mConsentState;

    /**
     * The audience mode is pasted into the JSON unescaped, so it must not contain quotes; for
     * example "NON_CHILDREN" yields {"consentProvider":"UMP","audienceMode":"NON_CHILDREN"}.
     */
    private ConsentProviderUMP start(String audienceMode) throws Exception {
        TTPServiceManager serviceManager = mHost.start("{\"consentProvider\":\"UMP\",\"audienceMode\":\"" + audienceMode + "\"}");
        mConsentState = (TTPCachedListenableConsentState) serviceManager.getServiceMap().getService(TTPCachedListenableConsentState.class);
        return (ConsentProviderUMP) serviceManager.getServiceMap().getService(ITTPConsentProvider.class);
    }

    /**
     * Dialog button clicks reach their listener through a main-looper message, so the looper must
     * be idled before the choice is stored. This throws if no dialog has been shown yet.
     */
    private static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the state's consent type after handling, so the caller sees what the provider made
     * of the server's answer.
     */
    private ConsentType serverAnswer(ConsentProviderUMP provider, ConsentType consentType, JurisdictionType jurisdictionType) {
        provider.handleServerResponse(mConsentState, consentType, jurisdictionType);
        return mConsentState.getConsentType();
    }

    /**
     * commit() writes synchronously into the same default preferences file that the UMP stub reads
     * and writes.
     */
    private void storeTCFString(String purposeConsents) {
        PreferenceManager.getDefaultSharedPreferences(mHost.activity).edit().putString("IABTCF_PurposeConsents", purposeConsents).commit();
    }

    @Test
    public void consentChosenInTheUMPFormBecomesTheExplicitConsent() throws Exception {
        ConsentProviderUMP provider = start("NON_CHILDREN");
        assertEquals(1, mHost.setupCompleteCount);
        // With no stored choice and no form shown yet, an UNKNOWN answer under GDPR stays UNKNOWN.
        assertEquals(ConsentType.UNKNOWN, serverAnswer(provider, ConsentType.UNKNOWN, JurisdictionType.GDPR));

        provider.showConsentForm(null, ConsentFormType.GDPR, null);
        choose(AlertDialog.BUTTON_POSITIVE);

        assertEquals(ConsentType.PA, mConsentState.getConsentType());
        assertEquals(List.of("ttpUmpConsentForm{\"consent\":1}"), mHost.events);
        assertEquals(List.of(PopupNotifier.Action.PAUSE, PopupNotifier.Action.RESUME), mHost.popupActions);
        assertTrue(provider.hasUserConsentedToPersonalizedAds());
        // With the consenting string now stored, even an UNKNOWN server answer resolves to PA.
        assertEquals(ConsentType.PA, serverAnswer(provider, ConsentType.UNKNOWN, JurisdictionType.GDPR));
    }

    @Test
    public void declinedConsentIsNpaAndFailsBothChecks() throws Exception {
        ConsentProviderUMP provider = start("NON_CHILDREN");
        // Before any choice is stored this check passes; after "Do not consent" stores all zeros,
        // it fails.
        assertTrue(provider.hasUserGrantedConsentToPersonalData());

        provider.showConsentForm(null, ConsentFormType.GDPR, null);
        choose(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(ConsentType.NPA, mConsentState.getConsentType());
        assertEquals(List.of("ttpUmpConsentForm{\"consent\":0}"), mHost.events);
        assertFalse(provider.hasUserConsentedToPersonalizedAds());
        assertFalse(provider.hasUserGrantedConsentToPersonalData());
    }

    @Test
    public void storedTCFStringDecidesTheServerAnswerAndTheChecks() throws Exception {
        ConsentProviderUMP provider = start("NON_CHILDREN");
        // The 11-character all-ones string turns an UNKNOWN answer into PA. The 10-character
        // string turns even a PA answer into NPA, yet still passes the ads check.
        storeTCFString("11111111111");
        assertEquals(ConsentType.PA, serverAnswer(provider, ConsentType.UNKNOWN, JurisdictionType.GDPR));
        storeTCFString("1111111111");
        assertEquals(ConsentType.NPA, serverAnswer(provider, ConsentType.PA, JurisdictionType.GDPR));
        assertTrue(provider.hasUserConsentedToPersonalizedAds());

        // The two checks read different positions: a 0 in third place fails only the ads check,
        // and 0s in the first two places fail only the personal-data check.
        storeTCFString("1101111");
        assertFalse(provider.hasUserConsentedToPersonalizedAds());
        assertTrue(provider.hasUserGrantedConsentToPersonalData());
        storeTCFString("0011111");
        assertTrue(provider.hasUserConsentedToPersonalizedAds());
        assertFalse(provider.hasUserGrantedConsentToPersonalData());
    }

    @Test
    public void serverAnswerOutsideGdprOrForChildren() throws Exception {
        ConsentProviderUMP provider = start("CHILDREN");
        // For the CHILDREN audience, GDPR gives NE. Under CCPA the server's PA passes through
        // unchanged and the jurisdiction is stored.
        assertEquals(ConsentType.NE, serverAnswer(provider, ConsentType.UNKNOWN, JurisdictionType.GDPR));
        assertEquals(ConsentType.PA, serverAnswer(provider, ConsentType.PA, JurisdictionType.CCPA));
        assertEquals(JurisdictionType.CCPA, mConsentState.getJurisdictionType());
    }

    @Test
    public void mixedAudienceWithUnknownAgeStaysNotReady() throws Exception {
        ConsentProviderUMP provider = start("MIXED_UNKNOWN");

        // A mixed audience of unknown age leaves the provider not ready and the setup listener
        // unfired, and GDPR then gives NPA.
        assertFalse(provider.isProviderReady());
        assertEquals(0, mHost.setupCompleteCount);
        assertEquals(ConsentType.NPA, serverAnswer(provider, ConsentType.UNKNOWN, JurisdictionType.GDPR));
    }

    @Test
    public void offlineTheProviderIsReadyWithoutAForm() throws Exception {
        // Going offline before start makes the stub's info update and form load fail. The provider
        // still becomes ready, but no dialog ever appears.
        mHost.goOffline();
        ConsentProviderUMP provider = start("NON_CHILDREN");

        assertTrue(provider.isProviderReady());
        assertEquals(1, mHost.setupCompleteCount);
        provider.showConsentForm(null, ConsentFormType.GDPR, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gdprPrivacySettingsOpenTheTCFFormWhoseButtonShowsTheUMPForm() throws Exception {
        ConsentProviderUMP provider = start("NON_CHILDREN");
        serverAnswer(provider, ConsentType.UNKNOWN, JurisdictionType.GDPR);

        provider.showPrivacySettings("https://privacy.test/form", null);
        // The local TCF page carries the current consent type, here UNKNOWN, in its query string.
        // Its "showUMP" message opens the UMP dialog.
        assertTrue(mHost.formUrl().startsWith("file:///android_asset/privacyFormTCF/index.html?consentType=UNKNOWN&"));
        mHost.postMessage("showUMP", "{}");
        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConsentType.PA, mConsentState.getConsentType());

        mHost.goOffline();
        mHost.postMessage("showUMP", "{}");
        // Offline, the same message produces a "No Internet Connection" dialog instead of the UMP
        // form.
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
