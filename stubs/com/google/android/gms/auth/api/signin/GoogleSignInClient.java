// Stand-in for Google Sign-In (play-services-auth, needs the Play services app): a sign-in screen
// that does not exist here, so its intent is a plain one.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent();
    }
}
