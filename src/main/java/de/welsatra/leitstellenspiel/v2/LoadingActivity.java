/*
 * Launch screen that chooses a game server and then hands off to the main screen. onCreate sets up
 * the UI and SDKs, then starts one server load through LoadingUtils, with this activity as the
 * listener. The loadingInProgress flag blocks overlapping loads and is reset on every path that
 * ends a load. In the MC family flavors, a successful load is first checked against the Play Games
 * dispatcher, which may suggest a different server. Every success path ends in startMainActivity,
 * which stores the server, sets the locale and finishes this activity. A failed load shows a
 * dialog whose dismissal starts the load again.
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.Task;

import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoadingActivity extends AppCompatActivity implements ServerLoadingListener{

    /**
     * Not saved across recreation: a pending load answers the old instance, so a new one loads
     * again.
     */
    private boolean loadingInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Installed before super.onCreate and before the content view is set, as the AndroidX
        // splash screen API requires.
        SplashScreen.Companion.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        Utils.hideSystemBars(this);

        setContentView(R.layout.activity_loading);
        TextView versionCodeTextView = findViewById(R.id.versionCodetextView);
        // Shows the versionName followed by the version code in parentheses, or an empty string if
        // the package lookup fails.
        versionCodeTextView.setText(getVersion());

        Utils.initImageLoader(this);

        FacebookSdk.fullyInitialize();

        int mapAppearance = SharedPreferencesHelper.Companion.getMapAppearance(this);
        // A negative stored value is replaced with the SYSTEM appearance before anything reads it.
        if(mapAppearance < 0){
            SharedPreferencesHelper.Companion.setMapAppearance(this, FilterOptionsActivity.MapAppearance.SYSTEM.getIntValue());
        }

        // This activity is both the context and the listener, so the result arrives in
        // serverLoaded.
        loadGameServer(this, this);
    }

    //Asks the dispatcher login service for a suggested server of the signed-in Play Games player,
    //falling back to the server from the routing result
    void getPlayServicesSuggestedServer(ServerLoadingResult result) {
            // Play Games sign-in state decides the route taken: only an authenticated player gets
            // the dispatcher request, and every other case uses the routing result.
            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(this);
            Task<AuthenticationResult> authenticationTask =   gamesSignInClient.isAuthenticated();
        authenticationTask.addOnCompleteListener(task -> {
            // A failed authentication check counts as not signed in.
            boolean isAuthenticated =
                    (task.isSuccessful() && task.getResult().isAuthenticated());

            if(isAuthenticated)
            {
                gamesSignInClient.requestServerSideAccess(getResources().getString(R.string.OAUTH_2_WEB_CLIENT_ID), false).addOnCompleteListener(requestServerSideAccessTask -> {
                    if(requestServerSideAccessTask.isSuccessful())
                    {
                        // A new queue is made for this one request and stopped in both callbacks,
                        // so its worker threads do not outlive the request.
                        RequestQueue queue = Volley.newRequestQueue(this);

                        String urlString = URLBuilder.GetDispatcherLoginURL(MainApplication.getAppContext());

                        String auth_token = requestServerSideAccessTask.getResult();

                        // The server auth code is appended as-is to the end of the dispatcher URL.
                        urlString += auth_token;

                        StringRequest stringRequest = new StringRequest(
                                Request.Method.GET,
                                urlString,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        queue.stop();
                                        // Cleared before any navigation, so the flag never stays
                                        // set once this path has finished.
                                        loadingInProgress = false;
                                        GameServer server = null;
                                        if(response != null && !response.isEmpty())
                                        {
                                            try{
                                                // Malformed JSON is caught and ignored, leaving
                                                // server null, so the routing result is used
                                                // instead.
                                                JSONObject jsonObject = new JSONObject(response);
                                                // Missing keys default to empty strings, and the
                                                // override is tried only when both url and world_id
                                                // are non-empty.
                                                String routed_app_url = jsonObject.optString("url", "");
                                                String server_id = jsonObject.optString("world_id", "");
                                                if(!routed_app_url.isEmpty() && !server_id.isEmpty())
                                                {
                                                    Context context = MainApplication.getAppContext();
                                                    // When this returns null, the code below falls back
                                                    // to the routing result.
                                                    server = ServerUtilities.overrideAndGetSuggestedServerForContinuity(context, server_id, routed_app_url);
                                                }
                                            }
                                            catch (Exception ex)
                                            {}
                                        }

                                        if(server != null)
                                        {
                                            startMainActivity(server);
                                        }
                                        else
                                        {
                                            // serverLoaded calls this method only with a
                                            // successful result that has a game server, so this
                                            // fallback starts that server.
                                            if(result.successful && result.gameServer != null)
                                            {
                                                startMainActivity(result.gameServer);
                                                return;
                                            }
                                        }

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        queue.stop();
                                        loadingInProgress = false;

                                        // Any network or HTTP error falls back to the server from
                                        // the routing result.
                                        if(result.successful && result.gameServer != null)
                                        {
                                            startMainActivity(result.gameServer);
                                            return;
                                        }
                                    }
                                }
                        ){
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<String, String>();
                                // Sends the system locale in RFC 2616 form, so the dispatcher can
                                // answer for the player's language.
                                headers.put("Accept-Language", LocaleHelper.toRFC2616(LocaleHelper.getSystemLocale()));
                                return headers;
                            }
                        };

                        // Caching is off, so each launch asks the dispatcher again instead of
                        // reusing an earlier answer.
                        stringRequest.setShouldCache(false);
                        queue.add(stringRequest);
                    }
                    else
                    {
                        // If server-side access is refused, the routing result is used without
                        // contacting the dispatcher.
                        loadingInProgress = false;
                        if(result.successful && result.gameServer != null)
                        {
                            startMainActivity(result.gameServer);
                            return;
                        }
                    }
                });
            }
            else
            {
                // A player who is not signed in to Play Games goes straight to the routing result.
                loadingInProgress = false;
                if(result.successful && result.gameServer != null)
                {
                    startMainActivity(result.gameServer);
                    return;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void loadGameServer(final Context context, ServerLoadingListener listener){
        // Ignores a call while a load is running, for example a retry requested before the earlier
        // request has answered.
        if(!loadingInProgress) {
            loadingInProgress = true;
            LoadingUtils.loadGameServer(context, listener);
        }
    }

    private void startMainActivity(GameServer server)
    {
        // Network callbacks can arrive after the activity is destroyed; saving the server or
        // starting a screen from a dead activity is skipped.
        if (isDestroyed()) return;
        // The server is saved as preferred before the locale switch and the handoff, so the next
        // launch's loader can select it again.
        ServerUtilities.setPreferredServer(this, server);
        LocaleHelper.setLocale(this, server.getLocale());
        HelpShiftImpl.metaData.setServer(server.getMainUrl());

        Intent i;
        // The desktop flavor opens MainDesktop, and every other flavor opens Main.
        if(FlavorHelper.Companion.isDesktopMC())
            i = new Intent(LoadingActivity.this, MainDesktop.class);
        else
            i = new Intent(LoadingActivity.this, Main.class);

        startActivity(i);
        // Finishing removes this screen from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    public String getVersion() {
        PackageInfo pInfo = null;
        long versionCode = 0;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // From Android P the long version code is read; older releases only offer the int
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return pInfo.versionName + " ("+versionCode+")";
    }

    private void showErrorAndRetry() {
        // Dismissing the dialog starts the load again; loadingInProgress is already false here, so
        // the retry passes the guard.
        new AlertDialog.Builder(this)
                .setTitle(R.string.connection_error_dialog_title)
                .setMessage(R.string.connection_error_dialog_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, including the button and, since the dialog
                        // stays cancelable, Back or a tap outside.
                        loadGameServer(LoadingActivity.this, LoadingActivity.this);
                    }
                })
                .setIcon(R.drawable.ic_alert_colored)
                .show();
    }

    @Override
    public void serverLoaded(ServerLoadingResult result) {
        // A recreated activity loads again itself, so a destroyed one ignores its load's result.
        if (isDestroyed()) return;
        // MC family flavors keep loadingInProgress set while the Play Games check runs, and that
        // path clears it itself.
        if(FlavorHelper.Companion.isMCFamily()) {
            if (result.successful && result.gameServer != null) {
                getPlayServicesSuggestedServer(result);
            } else {
                // The flag is reset before the dialog opens, so the retry it triggers can start a
                // new load.
                loadingInProgress = false;
                showErrorAndRetry();
            }

            return;
        }

        // The other flavors finish the load here and then either navigate or offer a retry.
        loadingInProgress = false;
        if (result.successful && result.gameServer != null) {
            startMainActivity(result.gameServer);
        } else {
            showErrorAndRetry();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // From API level 32 (S_V2) the activity is also finished explicitly after the default back
        // handling.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
            finish();
        }
    }
}
