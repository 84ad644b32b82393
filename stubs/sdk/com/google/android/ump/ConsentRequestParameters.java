// Stand-in for Google UMP's ConsentRequestParameters.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {

        /** No consent form is ever required here, so the age tag changes nothing. */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
