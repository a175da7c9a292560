// Stand-in for Google's User Messaging Platform (consent forms come from Google's servers): no
// form fails here, so no error is ever made.
package com.google.android.ump;

public class FormError {
}
