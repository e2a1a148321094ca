/*
 * A single no-argument notice that a consent provider is ready.
 */
package com.privotec.ttplugins.ttprivacysettings.providers;

public interface ConsentProviderCallback {
    void consentProviderIsReady();
}
