/*
 * Links or unlinks the signed-in Play Games account with the game server. Both methods run the
 * same chain of callbacks: check that the player is authenticated, request a server-side auth code
 * for the web client id, then send one Volley request carrying that code. Any failed step ends the
 * chain silently, and callers get no result. Each request uses its own queue, which is stopped
 * once the response or the error arrives.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;

import java.util.HashMap;
import java.util.Map;

public class PlayGamesServicesImpl {

  public static void associateUserWithServer(final Activity activity, final String sessionID) {
    final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
    gamesSignInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
      @Override
      public void onComplete(@NonNull Task<AuthenticationResult> isAuthenticatedTask) {
        // The player counts as not signed in both when the check itself fails and when it succeeds
        // with a negative result; getResult is read only after isSuccessful, so it can't throw
        // here.
        boolean isAuthenticated =
            (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated());

        if (isAuthenticated) {
          // The auth code is issued for this web client id, so it has to be the id the server
          // exchanges the code with.
          String webClientId = MainApplication.getAppContext().getResources().getString(R.string.OAUTH_2_WEB_CLIENT_ID);

          // Associate user with server side code only
          gamesSignInClient.requestServerSideAccess(webClientId, false /* forceRefreshToken */)
              .addOnCompleteListener(new OnCompleteListener<String>() {

                @Override
                public void onComplete(@NonNull Task<String> task) {
                  if (task.isSuccessful()) {
                    // A new queue per request; stopping it in both listeners lets its worker
                    // threads end once the single request is done.
                    final RequestQueue queue = Volley.newRequestQueue(MainApplication.getAppContext());
                    final StringRequest tickRequest = new StringRequest(Request.Method.POST, URLBuilder.GetGooglePlayAuthenticationsURL(MainApplication.getAppContext()),
                        new Response.Listener<String>() {
                          @Override
                          public void onResponse(String s) {
                            queue.stop();
                          }
                        },
                        new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError volleyError) {
                            queue.stop();
                          }
                        }) {
                      @Override
                      public Map getHeaders() throws AuthFailureError {
                        HashMap headers = new HashMap();
                        // The session id travels as a cookie, so the server can tie the Play Games
                        // code to the player's current web session.
                        headers.put("Cookie", "_session_id=" + sessionID);
                        return headers;
                      }

                      @Override
                      protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The auth code from requestServerSideAccess is sent as the form field
                        // code in the POST body.
                        params.put("code", task.getResult());
                        return params;
                      }
                    };

                    // Caching is off, so a repeated call always reaches the server.
                    tickRequest.setShouldCache(false);
                    queue.add(tickRequest);
                  }
                }
              });
        }
      }
    });
  }

  public static void disassociateUserWithServer(final Activity activity) {
    final GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
    gamesSignInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
      @Override
      public void onComplete(@NonNull Task<AuthenticationResult> isAuthenticatedTask) {
        boolean isAuthenticated =
            (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated());

        if (isAuthenticated) {
          String webClientId = MainApplication.getAppContext().getResources().getString(R.string.OAUTH_2_WEB_CLIENT_ID);

          gamesSignInClient.requestServerSideAccess(webClientId, false /* forceRefreshToken */)
              .addOnCompleteListener(new OnCompleteListener<String>() {

                @Override
                public void onComplete(Task<String> task) {
                  if (task.isSuccessful()) {
                    final RequestQueue queue = Volley.newRequestQueue(MainApplication.getAppContext());
                    // Here the auth code is appended to the end of the URL rather than sent as a
                    // form field, and no session cookie is set.
                    final StringRequest stringRequest = new StringRequest(Request.Method.DELETE, URLBuilder.GetDispatcherAuthentications(MainApplication.getAppContext()) + task.getResult(),
                        new Response.Listener<String>() {
                          @Override
                          public void onResponse(String s) {
                            queue.stop();
                          }
                        },
                        new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError volleyError) {
                            queue.stop();
                          }
                        }) {
                      @Override
                      public Map getHeaders() throws AuthFailureError {
                        HashMap headers = new HashMap();

                        // The only header is the device's system locale, formatted for
                        // Accept-Language.
                        headers.put("Accept-Language", LocaleHelper.toRFC2616(LocaleHelper.getSystemLocale()));
                        return headers;
                      }
                    };

                    stringRequest.setShouldCache(false);
                    queue.add(stringRequest);
                  }
                }
              });
        }
      }
    });
  }
}
