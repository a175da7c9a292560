// Stand-in for Play Games Services v2 (needs the Play Games app): not signed in, unless a test signs
// a player in with setSignedIn(serverAuthCode).
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    // null while no player is signed in
    private static String serverAuthCode;

    public static void setSignedIn(String code) {
        serverAuthCode = code;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(serverAuthCode != null));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (serverAuthCode == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(serverAuthCode);
    }
}
