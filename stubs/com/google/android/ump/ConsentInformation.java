// Stand-in for the User Messaging Platform, which no registry here serves. Offline the update
// fails; tagged under age, consent is NOT_REQUIRED and there is no form; else it is REQUIRED, or
// OBTAINED once a choice is stored under IABTCF_PurposeConsents.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

public class ConsentInformation {
    static final String PURPOSE_CONSENTS_KEY = "IABTCF_PurposeConsents";
    private final Context mContext;
    private boolean mUpdated;
    private boolean mTagForUnderAgeOfConsent;

    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    ConsentInformation(Context context) {
        mContext = context;
    }

    static boolean isOnline(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        if (!isOnline(activity)) {
            failureListener.onConsentInfoUpdateFailure(new FormError("No network connection"));
            return;
        }
        mUpdated = true;
        mTagForUnderAgeOfConsent = params.tagForUnderAgeOfConsent;
        // The listener is called synchronously here; the real UMP answers asynchronously after a
        // network request.
        successListener.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        // mUpdated belongs to this instance and starts false, so the status is UNKNOWN until this
        // instance's own update succeeds. The real UMP keeps the status between sessions.
        if (!mUpdated) {
            return ConsentStatus.UNKNOWN;
        }
        if (mTagForUnderAgeOfConsent) {
            return ConsentStatus.NOT_REQUIRED;
        }
        boolean stored = PreferenceManager.getDefaultSharedPreferences(mContext).contains(PURPOSE_CONSENTS_KEY);
        return stored ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return mUpdated && !mTagForUnderAgeOfConsent;
    }
}
