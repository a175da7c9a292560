// Stand-in for Google's User Messaging Platform (consent forms come from Google's servers).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
