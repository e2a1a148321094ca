// Stand-in for the User Messaging Platform, which no registry here serves: the form is a plain
// dialog whose choice is stored under IABTCF_PurposeConsents in the default SharedPreferences.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.preference.PreferenceManager;

import javax.annotation.Nullable;

public class ConsentForm {
    private static final String ALL_PURPOSES_CONSENTED = "11111111111";
    private static final String NO_PURPOSE_CONSENTED = "00000000000";

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(@Nullable FormError formError);
    }

    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissedListener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setPositiveButton("Consent", (dialog, which) -> choose(activity, ALL_PURPOSES_CONSENTED, dismissedListener))
                .setNegativeButton("Do not consent", (dialog, which) -> choose(activity, NO_PURPOSE_CONSENTED, dismissedListener))
                .setCancelable(false)
                .show();
    }

    private void choose(Activity activity, String purposeConsents, OnConsentFormDismissedListener dismissedListener) {
        // This writes only IABTCF_PurposeConsents, with apply(). The real UMP form also stores the
        // other TCF keys, such as IABTCF_TCString.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putString(ConsentInformation.PURPOSE_CONSENTS_KEY, purposeConsents).apply();
        dismissedListener.onConsentFormDismissed(null);
    }
}
