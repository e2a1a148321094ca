/*
 * Checks the values TTPConsentData reports when built from an empty map: consent given, an empty
 * version, and isInEU and isUA both false.
 */
package com.privotec.ttplugins.ttpcore.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class TTPConsentDataTest {

    @Test
    public void absentKeysGiveConsentAndAnEmptyVersion() {
        TTPConsentData consentData = new TTPConsentData(new HashMap<>());

        assertTrue(consentData.gotConsent());
        assertEquals("", consentData.getVersion());
        assertFalse(consentData.isInEU());
        assertFalse(consentData.isUA());
    }
}
