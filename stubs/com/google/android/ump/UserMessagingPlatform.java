// Stand-in for the User Messaging Platform, which no registry here serves: its entry points.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        // A new instance is created on each call, whereas the real UMP returns a shared singleton.
        return new ConsentInformation(context.getApplicationContext());
    }

    public static void loadConsentForm(Context context, ConsentForm.OnConsentFormLoadSuccessListener successListener, ConsentForm.OnConsentFormLoadFailureListener failureListener) {
        if (!ConsentInformation.isOnline(context)) {
            failureListener.onConsentFormLoadFailure(new FormError("No network connection"));
            return;
        }
        successListener.onConsentFormLoadSuccess(new ConsentForm());
    }
}
