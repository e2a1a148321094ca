// Stand-in for the User Messaging Platform, which no registry here serves: the request's settings.
package com.google.android.ump;

public class ConsentRequestParameters {
    final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    /**
     * Only the under-age tag here; the UMP builder also takes debug settings.
     */
    public static class Builder {
        private boolean mTagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            mTagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(mTagForUnderAgeOfConsent);
        }
    }
}
