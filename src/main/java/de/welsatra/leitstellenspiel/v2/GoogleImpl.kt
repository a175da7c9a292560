package de.welsatra.leitstellenspiel.v2

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

class GoogleImpl {

    private var mGoogleSignInClient: GoogleSignInClient? = null

    private fun initClientIfNeeded(act: Activity) {
        // The client is built once, with the first Activity passed, and is reused after that.
        if (mGoogleSignInClient == null) {
            // Configure sign-in to request the user's ID, email address, basic profile and an ID
            // token for the game's server. ID and basic profile are included in DEFAULT_SIGN_IN.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(act.getString(R.string.OAUTH_2_WEB_CLIENT_ID))
                .requestEmail()
                .build()
            // Build a GoogleSignInClient with the options specified by gso.
            mGoogleSignInClient = GoogleSignIn.getClient(act, gso)
        }
    }

    fun signIn(act: Activity): GoogleSignInResultPair {
        initClientIfNeeded(act)

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        val account = GoogleSignIn.getLastSignedInAccount(act)
        if (account != null) {
            // When an account is already signed in, no UI is shown and the instant flag is true.
            return GoogleSignInResultPair(true, true, account.idToken)
        }
        // existing account was not detected, do the sign in process
        mGoogleSignInClient?.signInIntent?.let {
            act.startActivityForResult(it, RC_SIGN_IN)
        }
        // The sign-in is still pending, so this is not a final failure. The real result arrives
        // through onActivityResult below.
        return GoogleSignInResultPair(false, false, null)
    }

    /// - Returns: a Tuple with silent login flag, success flag and ID token if available
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): GoogleSignInResultPair {
        // The intent is parsed as-is. A cancelled or failed sign-in surfaces as an ApiException
        // from getResult.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)

        return try {
            val account = task.getResult(ApiException::class.java)
            GoogleSignInResultPair(false, true, account.idToken)
        } catch (e: ApiException) {
            GoogleSignInResultPair(false, false, null)
        }
    }

    companion object {
        /**
         * This request code must match the one the host Activity passes on to onActivityResult.
         */
        const val RC_SIGN_IN = 999999991
    }
}
