// Stand-in for the User Messaging Platform, which no registry here serves: the error it reports.
package com.google.android.ump;

/**
 * Only a message here; the UMP FormError also has getErrorCode().
 */
public class FormError {
    private final String mMessage;

    FormError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
