/*
 * Hosts the game in three parts: a web view fragment for the main page, a native map fragment, and
 * an optional lightbox web view fragment on top. The pages send bridge events, which are sent by
 * reflection to handler classes under JSBridgeFunctions.Main or JSBridgeFunctions.Lightbox. Native
 * code answers the page through executeJs, for example to switch segments, report map selections
 * or ask whether back was handled. On a first start the main page is created only after the
 * install referrer lookup ends; on later starts it is created at once. EventBus messages are
 * received only between onStart and onStop, and several of them change the preferred server or end
 * the session. Results from the server selection and coins screens come back through
 * onActivityResult by request code.
 */
package de.welsatra.leitstellenspiel.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.Helpshift;
import com.ironsource.mediationsdk.logger.IronSourceError;

import de.welsatra.common.SupportSystem;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.AccountDeletedEvent;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.OpenBuildingLocationEvent;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.ServerSelectEvent;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.ShowHelpshiftButtonEvent;
import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity;
import de.welsatra.leitstellenspiel.v2.Model.AllianceEventSize;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameObject;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.SDKs.FacebookImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.LoginCallback;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Main extends LocalizableActivity implements TutorialDelegate, LocationCallback, LeitstellenMapFragment.OnMapActions,
        RewardedVideoDelegate, DialogInterface.OnDismissListener, IronSourceImpl.RewardedVideoAvailabilityListener,
        FilterOptionsBottomSheetFragment.FilterOptionsBottomSheetFragmentListener
{
    /**
     * Fragment tag of the lightbox. initUI uses it to find a lightbox that the fragment manager
     * restored after recreation.
     */
    private static String ARG_LIGHT_BOX_ID = "LightBoxID";
    /**
     * Static, so every instance of this activity shares one Facebook helper; getFacebook hands it
     * to other code.
     */
    private final static FacebookImpl facebook = new FacebookImpl();
    /**
     * Request codes checked in onActivityResult. The notification code goes with the permission
     * request in requestFCMPermission.
     */
    public static final int SERVER_SELECTION_CODE = 666;
    public static final int COINS_CLAIM_CODE = 668;
    public static final int DIRECT_COINS_WINDOW_CODE = 669;
    public static final int NOTIFICATION_PERMISSION_CODE = 670;
    /**
     * Fragment tag under which the filter bottom sheet is shown.
     */
    public static final String MAP_FILTER = "map_filter";
    /**
     * Zoom level used by mapMove for both the animated move and the instant move.
     */
    private static final float MAP_START_ZOOM = 12;
    /**
     * Milliseconds that startNewUserTimer waits before offering the new building dialog (5000 ms =
     * 5 s).
     */
    private static final long NEW_USER_TIMER_DELAY = 5000L;

    /**
     * Null until initWebViewFragment runs. executeJs uses it without a null check, so scripts must
     * not be sent before the page exists.
     */
    public WebViewFragment mWebView;
    /**
     * Null whenever no lightbox is shown; openLightbox and closeLightbox keep it in step with the
     * fragment manager.
     */
    public WebViewFragment mLightbox;
    public LeitstellenMapFragment mLeitstellenMap;
    private View mLoadingScreen;
    private View mLoadingScreenProgress;
    private View mLoadingScreenRefresh;
    private View mMapLayout;
    private View mWebViewContainer;
    private View mLoggedInPanel;
    private View mHud;
    private View mHelpButton;
    private MenuItem mRefreshItem;
    public ImageView fayeIndicator;
    public TextView mCoinsDisplay;
    public TextView mCreditsDisplay;
    public Button mTasksDisplayButton;
    /**
     * Switches for log, logEvent and logTime; only messages whose switch is true reach Logcat.
     */
    private boolean debug = true;
    private boolean debugEvent = false;
    private boolean debugEventTime = false;
    public boolean isLoggedin = false;
    /**
     * Set while a back press waits for the page's answer, so that further presses are ignored
     * until the answer arrives.
     */
    private AtomicBoolean backActionInProgress = new AtomicBoolean(false);
    public boolean mShowAllianceMenu = false;

    public boolean mUserHasBuildings = false;
    public boolean mShownStartView = false;
    private boolean mShownMigrationDialog = false;

    /**
     * Filled by locationReceived and used by mapMove as the place to centre on.
     */
    public LatLng mMapStartPosition;

    public String sessionId = "";
    /**
     * Created with the activity on the main thread, so posted work runs there. onStop drops
     * everything still queued on it.
     */
    public final Handler mHandler = new Handler();
    private MenuItem mSettingsItem;
    private MenuItem mSelectServerItem;
    private MenuItem mEndTutorialItem;
    /**
     * Starts on the map segment until selectLoggedInButton records another one.
     */
    public int lastSelectedSegment = LoggedInSegments.Map.getButtonId();
    /**
     * One chrome client shared by the main page and every lightbox. It also gets the first look at
     * activity results.
     */
    private MCWebChromeClient webChromeClient = new MCWebChromeClient(this);
    private MediaPlayer mMediaPlayer;

    public LocationHandler locationHandler = new LocationHandler();
    public boolean queryUserLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // permitAll turns off StrictMode checks for the main thread, so disk and network calls
        // made there do not trigger StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setTitle(R.string.title_activity_main);
        setContentView(R.layout.activity_main);
        Utils.DisplayDensity = getResources().getDisplayMetrics().density;

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        // The toolbar must be the support action bar before getSupportActionBar is used on the
        // next line.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up_btn);

        // The map manager's handler must exist before the first bridge event reaches the map.
        MapGameManager.init();
        initUI();
        TutorialController.getShared().setMainDelegate(this);
        // Restores the tutorial state that onSaveInstanceState wrote.
        TutorialController.getShared().onRestoreInstanceState(savedInstanceState);
        initFacebook(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A share intent of type "xy/settings" carries support settings as text; other shared
        // content is ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("xy/settings".equals(type)) {
                handleSettingsUpdate(intent);
            }
        }

        // Only a start without a saved install referrer asks the referrer service. Every way out
        // of that branch, whether success, failure, disconnect or a thrown exception, ends in
        // initWebViewFragment, so the page is always created. Its mWebView null check makes a
        // second call a no-op.
        if (!Utils.isInstallReferrerSaved(Main.this)) {
            Log.d("FirstStart", "True");
            mReferrerClient = InstallReferrerClient.newBuilder(this).build();
            try {
                mReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // Connection established.
                                try {
                                    Context context = Main.this;
                                    ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                    // Stored through the same Utils helper whose saved check opens
                                    // this branch.
                                    Utils.saveInstallReferrer(context, response.getInstallReferrer());
                                    Log.d("InstallReferrer", response.getInstallReferrer());
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                // API not available on the current Play Store app.
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                // Connection couldn't be established.
                                break;
                        }

                        // Runs for every response code, so the page appears even when the referrer
                        // API is missing or unreachable.
                        initWebViewFragment();
                        if (mReferrerClient != null) mReferrerClient.endConnection();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        initWebViewFragment();
                        if (mReferrerClient != null) mReferrerClient.endConnection();
                    }
                });
            } catch (Exception e) {
                // If startConnection itself throws, no callback will come, so the page is created
                // here.
                initWebViewFragment();
            }
        } else {
            Log.d("FirstStart", "false");
            initWebViewFragment();
        }

        // This runs on every creation, but the stored suggestServerKey flag lets the dialog appear
        // only once.
        checkIfCurrentServerIsSuggestedByRegion();

        // A recreated activity skips the crash handler and the consent and ad setup below.
        if(savedInstanceState != null)
            return;
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(this,this.getClass()));
        // Consent is gathered before any ad starts.
        ConsentManagerImpl.gatherConsent(this, error -> {
            IronSourceImpl.init(this);
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Set only on the first-start path; the callbacks close the connection when they are done.
     */
    InstallReferrerClient mReferrerClient;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Facebook and tutorial state saved here are read back in onCreate.
        facebook.onSaveInstanceState(outState);
        TutorialController.getShared().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart on recreation. If onCreate already attached the page, mWebView is set
        // and this call does nothing.
        initWebViewFragment();
    }

    /**
     * Passes the shared text to SupportSystem and reports the outcome in a dialog. A null text
     * does nothing, and any exception shows its message instead.
     */
    private void handleSettingsUpdate(Intent intent) {

        String sharedString = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);

        try {
            if (sharedString != null) {
                SupportSystem.installNewSupportSettings(this, sharedString);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("New Support Settings")
                        .setMessage("Please restart the app to apply new support settings")
                        .show();
            }
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("New Support Settings")
                    .setMessage("Oops, something went wrong!" + e.getLocalizedMessage())
                    .show();
        }
    }

    @Override
    protected void onResume()
    {
        // Each resume first hides the server item, the logged-in panel and the HUD. They stay
        // hidden until something calls the show methods again.
        hideAll();
        super.onResume();

        checkForPlayService();
        if (!mShownMigrationDialog) {
            // The flag is set before the popup is shown, so each activity instance tries the
            // migration popup once.
            mShownMigrationDialog = true;
            MigrationHelper.Companion.showMigrationPopupIfNeeded(this);
        }
    }

    /**
     * Does nothing while the main page has not been created.
     */
    protected void reloadMain() {
        if (mWebView != null) {
            hideAll();

            mWebView.reloadPage();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registering here and unregistering in onStop means the @Subscribe handlers run only
        // while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop()
    {
        // Removes pending work such as the new-user timer, the flag icon update and the delayed
        // start-page load after a server change.
        if(mHandler != null)
        {
            // Drop all pending callbacks and messages of our handler
            mHandler.removeCallbacksAndMessages(null);
        }

        // Any sound that is playing stops when the activity stops.
        releaseMediaPlayer();
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the delegate so the shared tutorial controller no longer calls into this
        // destroyed activity.
        TutorialController.getShared().setMainDelegate(null);
        facebook.onDestroy();
        locationHandler.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.general_settings_button:
                Intent intent = new Intent(Main.this, GeneralSettingsActivity.class);
                intent.putExtra("isLoggedin", isLoggedin);
                startActivity(intent);
                break;
            case R.id.server_selection_item:
                showServerSelection();
                break;
            case R.id.end_tutorial_item:
                // The tutorial is marked inactive on the native side first, and the page is then
                // told to complete it.
                TutorialController.getShared().setActive(false);
                executeJs("tutorial.complete()");
                break;
            case R.id.main_menu_refresh:
                reloadMain();
                break;
        }
        // Every case, handled or not, still returns the result of the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void showServerSelection()
    {
        startActivityForResult(new Intent(this, ServerSelectionActivity.class), SERVER_SELECTION_CODE);
    }

    public void showFilterActivity(View view) {
        // The page answers with its filter options as a JSON object.
        executeJs("getMapFilterOptions();", value -> {
            // The callback gets the script result as JSON text. Only an object, which starts with
            // "{", opens the sheet; null, "null" or any other value is ignored.
            if (value != null && value.startsWith("{"))
                FilterOptionsBottomSheetFragment.newInstance(value).show(getSupportFragmentManager(), MAP_FILTER);
        });
    }

    @Override
    public void onFilterOptionsBottomSheetFragmentClosed(String options) {
        // The options string is pasted into the script as is, so it must already be a JavaScript
        // literal, such as JSON object text.
        executeJs("setMapFilterOptions(" + options + ");");
    }

    public void showMapSettings(View view) {
        startActivity(new Intent(this, MapSettingsActivity.class));
    }

    public void showCoinsClaimActivity(View view) {
        // Its result is handled in onActivityResult under COINS_CLAIM_CODE.
        startActivityForResult(new Intent(this, CoinsClaimActivity.class), COINS_CLAIM_CODE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Utils.initImageLoader(this);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mRefreshItem = menu.findItem(R.id.main_menu_refresh);
        mSettingsItem = menu.findItem(R.id.general_settings_button);
        mSelectServerItem = menu.findItem(R.id.server_selection_item);
        // The server item is shown only to logged-in players; hideAll and showLoggedOutPanel
        // switch it later.
        mSelectServerItem.setVisible(isLoggedin);
        mEndTutorialItem = menu.findItem(R.id.end_tutorial_item);
        mEndTutorialItem.setVisible(TutorialController.getShared().getActive());

        try
        {
            // Loads the preferred server's flag for the server item. With no preferred server,
            // getFlag throws a NullPointerException, and the catch below sets the no_flag icon
            // instead.
            VolleySingleton.getInstance(getApplicationContext()).getImageLoader().get(ServerUtilities.getPreferredServer(this).getFlag(), new ImageLoader.ImageListener()
            {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate)
                {
                    final Bitmap bitmap = response.getBitmap();
                    if(bitmap == null) return;

                    // The icon change is posted to the main-thread handler. If onStop comes first,
                    // the update is dropped.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Uses the same highlight settings as the no-flag fallback below, so
                            // both icons look alike.
                            Bitmap highlightedBitmap = Utils.addHighlight(bitmap, 80, 55, Color.argb(180, 255, 255, 255));

                            mSelectServerItem.setIcon(new BitmapDrawable(getResources(), highlightedBitmap));
                        }
                    });
                }

                @Override
                public void onErrorResponse(VolleyError error)
                {

                }
            });
        }
        catch(NullPointerException e)
        {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_flag);
            Bitmap bitmap = Utils.addHighlight(bmp, 80, 55, Color.argb(180, 255, 255, 255));
            mSelectServerItem.setIcon(new BitmapDrawable(getResources(), bitmap));
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void showLoggedOutPanel(boolean visible)
    {
        // Null until onCreateOptionsMenu has run; calls made before then change nothing.
        if(mSelectServerItem != null)
            mSelectServerItem.setVisible(visible);
    }

    public void showLoggedInPanel(boolean show)
    {
        mLoggedInPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The bar stays hidden on worlds that do not enable it.
     */
    public void setHudVisibility(int visibility)
    {
        // For example, VISIBLE on a world without the coins-and-credits setting still gives GONE,
        // while GONE always gives GONE.
        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        boolean enabled = gameServer.getSettings().optBoolean(GameServer.SETTINGS_COINS_A_CREDITS, false);
        mHud.setVisibility(enabled ? visibility : View.GONE);
    }

    public void showHelpshiftButton(boolean show)
    {
        mHelpButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void hideAll()
    {
        showLoggedOutPanel(false);
        // Uses the same calls as a logout, but the logged-in state and the session are left
        // unchanged.
        showLoggedInPanel(false);
        setHudVisibility(View.GONE);
    }

    private void initUI()
    {
        mLoadingScreen = findViewById(R.id.main_loading_screen);
        mLoadingScreenProgress = mLoadingScreen.findViewById(R.id.main_loading_screen_progressbar);
        mLoadingScreenRefresh = mLoadingScreen.findViewById(R.id.main_loading_screen_refresh);
        // The refresh button is shown only in the error state, and it reloads the main page.
        mLoadingScreenRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reloadMain();
            }
        });
        TextView tvVersion = mLoadingScreen.findViewById(R.id.main_version_text);
        tvVersion.setText(getVersion());
        fayeIndicator = findViewById(R.id.fayeIndicator);

        mCoinsDisplay = findViewById(R.id.main_hud_coins);
        mCreditsDisplay = findViewById(R.id.main_hud_credits);
        mTasksDisplayButton = findViewById(R.id.main_hud_tasks);
        mHud = findViewById(R.id.main_hud);
        mHelpButton = findViewById(R.id.main_help_button);
        mHelpButton.setOnClickListener(v -> Helpshift.showConversation(Main.this, HelpShiftImpl.genericApiConfig()));
        mLoggedInPanel = findViewById(R.id.main_logged_in_panel);
        mMapLayout = findViewById(R.id.main_map_layout);
        mWebViewContainer = findViewById(R.id.main_webview_fragment_container);
        // Each segment button passes its own id, which decides what selectLoggedInButton shows.
        for (LoggedInSegments segment : LoggedInSegments.values()) {
            findViewById(segment.getButtonId()).setOnClickListener(v -> selectLoggedInButton(v.getId()));
        }
        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        // The filter button's visibility is set from the world setting when initUI runs.
        boolean filterEnabled = gameServer.getSettings().optBoolean(GameServer.SETTINGS_FILTER_OPTIONS, false);
        findViewById(R.id.main_map_filter_button).setVisibility(filterEnabled ? View.VISIBLE : View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the map, so it is reused instead of
        // adding a second one.
        Fragment mapFragment = fragmentManager.findFragmentById(R.id.main_map_container);
        if (mapFragment instanceof LeitstellenMapFragment) {
            mLeitstellenMap = (LeitstellenMapFragment) mapFragment;
        } else {
            mLeitstellenMap = LeitstellenMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(R.id.main_map_container, mLeitstellenMap)
                    .commit();
        }
        // The listener is attached both to a new map and to a restored one, because a restored
        // fragment does not know this new activity.
        mLeitstellenMap.setOnMapAction(this);

        // A lightbox restored with the activity gets its clients back.
        mLightbox = (WebViewFragment) fragmentManager.findFragmentByTag(ARG_LIGHT_BOX_ID);
        if (mLightbox != null) {
            mLightbox.setChromeClientIfNeeded(webChromeClient);
            mLightbox.setBridgeEventListener(mLightboxBridge);
        }
    }

    /**
     * Creates or adopts the main page once. It is skipped when mWebView is already set, and also
     * after state was saved, since committing a fragment transaction then throws an
     * IllegalStateException.
     */
    private void initWebViewFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean stateIsSaved = fragmentManager.isStateSaved();

        if (mWebView == null && !stateIsSaved) {
            Fragment webViewFragment = fragmentManager.findFragmentById(R.id.main_webview_fragment_container);
            if (webViewFragment instanceof WebViewFragment) {
                mWebView = (WebViewFragment) webViewFragment;
            } else {
                String startUrl = null;
                // With the directPlayRollback switch set, or without a preferred server, the
                // fragment gets a null start URL and decides its first page itself.
                if (!EnabledFeatures.directPlayRollback) {
                    GameServer gameServer = ServerUtilities.getPreferredServer(this);
                    if (gameServer != null) {
                        startUrl = gameServer.getLoginUrlWithDefaultParams(this);
                    }
                }
                mWebView = WebViewFragment.newInstance(webChromeClient, startUrl);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.main_webview_fragment_container,mWebView)
                    .commit();
            }
            // Clients and listeners are attached to both a new page and a restored page, so bridge
            // events and loading states reach this activity either way.
            mWebView.setChromeClientIfNeeded(webChromeClient);
            mWebView.setBridgeEventListener(mBridgeEvents);
            // The main page uses the activity's loading screen instead of its own animation;
            // lightboxes use the animation.
            mWebView.setLoadingAnimation(false);
            mWebView.setWebViewListener(mWebViewListener);
        }
    }

    private void initFacebook(Bundle savedState)
    {
        facebook.onRestoreInstanceState(savedState);
        // After a successful Facebook login, the URL it returns, if not null, is loaded into the
        // main page. A cancelled login does nothing.
        facebook.addFacebookLoginCallback(new LoginCallback()
        {
            @Override
            public void onSuccess(String url, String e)
            {
                if (url != null) {
                    mWebView.loadPage(url);
                }
            }

            @Override
            public void onError(Exception e)
            {
                // The error dialog must be closed with its OK button, since it cannot be
                // cancelled.
                new AlertDialog.Builder(Main.this)
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(e.getLocalizedMessage())
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }

            @Override
            public void onCancel()
            {
            }
        });
    }

    public void executeJs(String script)
    {
        executeJs(script, null);
    }

    public void executeJs(String script, ValueCallback<String> callback)
    {
        // A null script is ignored. A non-null script needs mWebView to be set already.
        if(script == null) return;
        mWebView.executeJs(script, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All permission results go to the location handler, with this activity as the callback
        // for the location it gets.
        locationHandler.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    public boolean isServerSuggested()
    {
        SharedPreferences settings = getSharedPreferences(getString(R.string.main_sharedpref), MODE_PRIVATE);
        // Becomes true once the region check has run, and then stops it from running again.
        return settings.getBoolean("suggestServerKey", false);
    }

    public void setIsServerSuggested(boolean suggested)
    {
        SharedPreferences settings = getSharedPreferences(getString(R.string.main_sharedpref), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("suggestServerKey", suggested);
        editor.apply();
    }

    /**
     * Offers, at most once, to switch to the server suggested for the device's region. It returns
     * early when either server is missing, or when the preferred server's region flag is null or
     * true. The flag is stored as checked even when the player says no, or when the dialog is not
     * shown because the activity is finishing.
     */
    public void checkIfCurrentServerIsSuggestedByRegion()
    {
        if (isServerSuggested())
        {
            return;
        }

        GameServer preferredServer = ServerUtilities.getPreferredServer(this);
        GameServer suggestedServer = ServerUtilities.getServerSuggestedByRegion(this);
        if (preferredServer == null || suggestedServer == null || preferredServer.getSuggestedByRegionCode() == null || preferredServer.getSuggestedByRegionCode())
        {
            return;
        }

        String preferredServerCountry = preferredServer.getLocale().getCountry();
        // The dialog texts come from a context set to the system locale, so they are in the
        // device's language and not in the app's chosen locale.
        Context localizedContext = LocaleHelper.getConfigurationContextForLocale(this, LocaleHelper.getSystemLocale());
        Locale systemLocale = LocaleHelper.getSystemLocale();
        // This value is language plus country, for example "de_DE", while the other two values are
        // country codes only.
        String systemCountry = systemLocale != null ? LocaleHelper.languageAndCountry(systemLocale) : "";
        String suggestedServerCountry = suggestedServer.getLocale().getCountry();

        String dialogBody = localizedContext.getResources().getString(R.string.serverMismatch_body_key, preferredServerCountry, systemCountry, suggestedServerCountry);
        final Drawable noImage = ImageHelper.Companion.flagFromUrl(preferredServer.getFlag(), this);
        final Drawable yesImage = ImageHelper.Companion.flagFromUrl(suggestedServer.getFlag(), this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(localizedContext.getResources().getString(R.string.serverMismatch_title_key))
                .setCancelable(false)
                .setMessage(dialogBody)
                .setPositiveButton(localizedContext.getResources().getString(R.string.serverMismatch_actionYes_key), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Choosing yes posts a ServerSelectEvent, which onMessageEvent handles by
                        // saving the server and reloading the start page.
                        EventBus.getDefault().post(new ServerSelectEvent(suggestedServer));
                    }
                })
                .setNegativeButton(localizedContext.getResources().getString(R.string.serverMismatch_actionNo_key), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface di)
            {
                Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // setCompoundDrawablePadding takes raw pixels, so this gap is 8 px between the
                // flag and the button text.
                int padding = 8;
                yesButton.setCompoundDrawablePadding(padding);
                yesButton.setCompoundDrawablesWithIntrinsicBounds(yesImage, null, null, null);
                noButton.setCompoundDrawablePadding(padding);
                noButton.setCompoundDrawablesWithIntrinsicBounds(noImage, null, null, null);
            }
        });

        if(!isFinishing())
            dialog.show();

        // Set whatever the player chooses, so the check never runs again.
        setIsServerSuggested(true);
    }
    //--------------------------------------------------
    // Bridge Stuff
    //---------------------------------------------------


    private BridgeEventListener mBridgeEvents = new BridgeEventListener()
    {
        @Override
        public void onEvent(BridgeEvent event)
        {
            long eventStarttime = System.currentTimeMillis();
            logEvent(event);
            callBridgeFunction("Main", mWebView, event);
            logTime(event.Name, eventStarttime, event.EventStartTimer);
        }
    };

    /**
     * Events from the lightbox page are sent to the Lightbox handler set and run against
     * mLightbox.
     */
    private BridgeEventListener mLightboxBridge = new BridgeEventListener() {
        @Override
        public void onEvent(BridgeEvent event) {
            log("LightboxBridge: " + event.Name);
            callBridgeFunction("Lightbox", mLightbox, event);
        }
    };

    /**
     * Runs JSBridgeFunctions.<set>.<event name>, cached on the bridge of the page that sent it.
     */
    private void callBridgeFunction(String set, WebViewFragment page, BridgeEvent event)
    {
        // getMethod to see if BridgeFunction exists
        try
        {
            // Each page's bridge caches its own handler instance, so a handler can keep state
            // between events from the same page.
            Object function = page.getBridge().getCachedFunction(event.Name);
            // For set "Lightbox" and event name "Foo", this loads the class
            // de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Lightbox.Foo.
            Class<?> clazz = Class.forName("de.welsatra.leitstellenspiel.v2.JSBridgeFunctions." + set + "." + event.Name);
            // The class must have a public function(Main, BridgeEvent) method; this lookup also
            // runs for cached instances.
            Method method = clazz.getMethod("function", new Class[]{Main.class, BridgeEvent.class});
            if(function == null) {
                // Needs a public no-argument constructor. A failure here is caught below like an
                // unknown event.
                function = clazz.newInstance();
                page.getBridge().cacheFunction(event.Name, function);
            }
            method.setAccessible(true);
            method.invoke(function, Main.this, event);
        }
        catch (Exception e)
        {
            // No specific implementation found, or it failed
            Log.w(Main.this.getClass().getSimpleName(), "Bridge event " + event.Name + " not handled", e);
        }
    }

    /**
     * Expects a json-simple object with a "list" array of topic strings; anything else returns
     * without changes. For example, with {a, b} stored and list [b, c], the code subscribes to b
     * and c, unsubscribes from a, and stores {b, c}.
     */
    public void subscribeToNotifications(Object topics) throws JSONException
    {
        if (topics == null || !(topics instanceof JSONObject)) return;
        JSONObject obj = (JSONObject) topics;

        JSONArray arr = (JSONArray) obj.get("list");

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        String topic;
        Set<String> newSubscriptions = new HashSet<>();
        Set<String> oldSubscriptions = getSubscription();

        int i;
        for (i = 0; i < arr.size(); i++)
        {

            topic = (String) arr.get(i);

            //push per neus abgonnieren
            firebaseMessaging.subscribeToTopic(topic);
            log("subscription Complete: " + topic);

            newSubscriptions.add(topic);
        }

        //Abo löschen
        if (oldSubscriptions != null)
        {
            for (String key : oldSubscriptions)
            {
                if (!newSubscriptions.contains(key))
                {
                    firebaseMessaging.unsubscribeFromTopic(key);
                    log("unsubscription Complete: " + key);
                }
            }
        }
        saveSubscription(newSubscriptions);
    }

    public void saveSubscription(Set<String> set)
    {
        SharedPreferences settings = getSharedPreferences("subscriptions", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("subscriptions_set", set);
        // commit writes at once, unlike the apply calls elsewhere in this class.
        editor.commit();
    }

    public Set<String> getSubscription()
    {
        SharedPreferences settings = getSharedPreferences("subscriptions", MODE_PRIVATE);
        // Null until saveSubscription has first run, so the first sync unsubscribes nothing.
        return settings.getStringSet("subscriptions_set", null);
    }

    public void initFCM()
    {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // The token is only logged; a failed fetch is ignored.
            if (task.isSuccessful()) log("FCM token: " + task.getResult());
        });
    }

    public void requestFCMPermission()
    {
        // Only API 33 and above need the runtime notification permission; earlier versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CODE);
        }
    }

    private WebViewFragment.WebViewListener mWebViewListener  = new WebViewFragment.WebViewListener() {
        @Override
        public void onStartLoading(String url) {
            // Each new load shows the spinner state, with the refresh button hidden.
            showLoadingScreen();
        }
        @Override
        public void onError() { showLoadingScreenError();}
        @Override
        public void onFinishLoading(String url) {
            log("onFinishLoading " + url + " - " + getBaseContext());
            // The loading screen stays up when the URL or the base context is null.
            if (getBaseContext() != null && url != null) {
                hideLoadingScreen();
            }
        }
        @Override
        public void mainWebViewWillBeReloaded() {
        }
    };

    private void showLoadingScreen()
    {
        if (mLoadingScreen != null)
        {
            mLoadingScreen.setVisibility(View.VISIBLE);
        }
        if (mLoadingScreenRefresh != null)
        {
            mLoadingScreenRefresh.setVisibility(View.GONE);
        }
        if (mLoadingScreenProgress != null)
        {
            mLoadingScreenProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the spinner for the refresh button, whose click reloads the main page.
     */
    private void showLoadingScreenError()
    {

        if (mLoadingScreen != null)
        {
            mLoadingScreen.setVisibility(View.VISIBLE);
        }
        if (mLoadingScreenRefresh != null)
        {
            mLoadingScreenRefresh.setVisibility(View.VISIBLE);
        }
        if (mLoadingScreenProgress != null)
        {
            mLoadingScreenProgress.setVisibility(View.GONE);
        }

    }

    public void hideLoadingScreen()
    {
        if(mLoadingScreen != null)
        {
            mLoadingScreen.setVisibility(View.GONE);
        }
    }

    //--------------------------------------------------
    // Logged-in segments and map
    //---------------------------------------------------

    /**
     * The map segment shows the map, the others the web view; the page is told the segment.
     */
    public void selectLoggedInButton(int buttonId)
    {
        lastSelectedSegment = buttonId;
        for (LoggedInSegments segment : LoggedInSegments.values())
        {
            // Only the chosen segment's button is marked selected, and only that segment's value
            // is sent to the page.
            findViewById(segment.getButtonId()).setSelected(segment.getButtonId() == buttonId);
            if (segment.getButtonId() == buttonId)
                executeJs("setMobileView('" + segment.getJSValue() + "');");
        }
        boolean showMap = buttonId == LoggedInSegments.Map.getButtonId();
        // INVISIBLE keeps both views laid out, so the hidden one keeps its size. For example,
        // choosing Map shows the map and hides the web view container.
        mMapLayout.setVisibility(showMap ? View.VISIBLE : View.INVISIBLE);
        mWebViewContainer.setVisibility(showMap ? View.INVISIBLE : View.VISIBLE);
    }

    public int getSelectedLoggedInButton()
    {
        return lastSelectedSegment;
    }

    public boolean IsMapInSelectMode()
    {
        // A non-null point mode means the map is waiting for the player to pick a place.
        return mLeitstellenMap.getMapPointMode() != null;
    }

    public void mapMove(boolean animated)
    {
        // Uses mMapStartPosition as it stands, so callers must make sure it is set;
        // locationReceived checks it before calling.
        if (animated)
            mLeitstellenMap.animMap(mMapStartPosition, MAP_START_ZOOM);
        else
            mLeitstellenMap.moveMap(mMapStartPosition, MAP_START_ZOOM);
    }

    /**
     * On worlds with the new user view, a player still without buildings is offered to place one.
     */
    public void startNewUserTimer()
    {
        // Removing the pending timer first means repeated calls restart the 5-second wait instead
        // of queuing several dialogs.
        mHandler.removeCallbacks(newUserTimer);
        if (isNewUserViewEnabled() && !mUserHasBuildings)
            mHandler.postDelayed(newUserTimer, NEW_USER_TIMER_DELAY);
    }

    private final Runnable newUserTimer = this::showNewBuildingDialog;

    private boolean isNewUserViewEnabled()
    {
        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        // Reads the preferred server's settings; a missing setting counts as false.
        return gameServer.getSettings().optBoolean(GameServer.SETTINGS_NEW_USER_VIEW_ENABLED, false);
    }

    private void showNewBuildingDialog()
    {
        // After a mode is chosen, the activity switches to the map segment, puts the map into that
        // mode without an update target, and runs the mode's start script on the page.
        MapModeSelectionDialog.show(this, mShowAllianceMenu, mode -> {
            selectLoggedInButton(LoggedInSegments.Map.getButtonId());
            // Both enums name the same modes; the map keeps its own.
            mLeitstellenMap.switchToPointSelectMode(LeitstellenMapFragment.MapPointSelectMode.valueOf(mode.name()), false, null);
            executeJs(mode.start());
        });
    }

    @Override
    public void onSelectPosition(LatLng pos, LeitstellenMapFragment.MapPointSelectMode mapPointSelectMode, AllianceEventSize size)
    {
        // A null position is ignored, and the map stays in select mode.
        if (pos == null) return;
        // The map's enum and the activity's MapPointSelectMode are matched by constant name, so
        // both must declare the same names.
        MapPointSelectMode mode = MapPointSelectMode.valueOf(mapPointSelectMode.name());
        mLeitstellenMap.switchToNormal();
        // The chosen place (and event size) go to the page as arguments of the proceed call.
        String args = pos.latitude + ", " + pos.longitude + (size != null ? ", " + size.getId() : "");
        executeJs(mode.proceed().replace("()", "(" + args + ")"));
    }

    @Override
    public void onSelectPositionInUpdateMode(LatLng pos, LeitstellenMapFragment.MapPointSelectMode mapPointSelectMode, AllianceEventSize size, String targetObject)
    {
        // Handled exactly like a fresh selection.
        onSelectPosition(pos, mapPointSelectMode, size);
    }

    @Override
    public void onCancel()
    {
        // The page gets the cancel script of the mode that was active, which is read before the
        // map is switched back.
        MapPointSelectMode mode = MapPointSelectMode.valueOf(mLeitstellenMap.getMapPointMode().name());
        mLeitstellenMap.switchToNormal();
        executeJs(mode.cancel());
    }

    @Override
    public void onGameObjectClick(GameObject go)
    {
        // The object's URL is relative and is joined to the server domain. An object without a URL
        // opens nothing.
        String url = go.getUrl();
        if (url != null)
            openLightbox(URLBuilder.GetDomain(this) + url);
    }

    @Override
    public void onMapMoveEnde(LatLng pos1, LatLng pos2)
    {
    }

    @Override
    public void locationReceived(Boolean successful, double longitude, double latitude)
    {
        // A failed lookup keeps the earlier start position. If no position was ever set, the map
        // does not move.
        if (successful)
            mMapStartPosition = new LatLng(latitude, longitude);
        if (mMapStartPosition != null)
            mapMove(true);
    }

    @Override
    public void onLocationRequestsSequenceFinished()
    {
        // The notification prompt is requested only after the location requests finish, so the two
        // prompts come one after another.
        requestFCMPermission();
    }

    //--------------------------------------------------
    // Lightbox
    //---------------------------------------------------

    public void openLightbox(String url)
    {
        // Only one lightbox is shown at a time; an open one is removed before the new one is
        // added.
        if (checkIfLightboxIsAdded())
            closeLightbox();
        mLightbox = WebViewFragment.newInstance(webChromeClient, url);
        mLightbox.setLightBox(true);
        mLightbox.setBridgeEventListener(mLightboxBridge);
        mLightbox.setLoadingAnimation(true);
        // Added with ARG_LIGHT_BOX_ID so that initUI can find it again after recreation.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_lightbox_container, mLightbox, ARG_LIGHT_BOX_ID)
                .commit();
    }

    public void closeLightbox()
    {
        if (mLightbox != null)
        {
            getSupportFragmentManager().beginTransaction().remove(mLightbox).commit();
            // Cleared at once, so checkIfLightboxIsAdded is false even before the removal has been
            // carried out.
            mLightbox = null;
        }
    }

    public boolean checkIfLightboxIsAdded()
    {
        return mLightbox != null;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error)
    {
        // Shows the general ad error, with this activity as the dismiss listener, so closing it
        // reloads any open lightbox.
        IronSourceImpl.showGeneralError(this, this);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Video dialogs belong to the lightbox page, which is loaded again.
        if (mLightbox != null)
            mLightbox.reloadPage();
    }

    @Override
    public void videoChangedAvailability(boolean hasVideo)
    {
        // The lightbox page learns whether a video is ready. Without a lightbox, the news is
        // dropped.
        if (mLightbox != null)
            mLightbox.executeJs("setVideosAvailability(" + hasVideo + ")");
    }

    @Override
    public void onBackPressed()
    {
        // Presses that arrive while the page has not yet answered are ignored.
        if (backActionInProgress.get())
        {
            return;
        }
        backActionInProgress.set(true);
        try {
            if (mWebView != null) {
                // The page's onAndroidBack result comes back as JSON text. "true" means the page
                // handled back itself; any other answer goes on to the system back action.
                mWebView.executeJs("onAndroidBack()", new ValueCallback<Object>() {
                    @Override
                    public void onReceiveValue(Object o) {
                        try {
                            // A null answer throws here, and the catch clears the flag without
                            // navigating.
                            if (!o.equals("true")) {
                                auxiliaryOnBackPressed();
                            } else {
                                backActionInProgress.set(false);
                            }
                        } catch (Exception e) {
                            backActionInProgress.set(false);
                        }
                    }
                });
            } else {
                auxiliaryOnBackPressed();
            }
        }
        catch(Exception exception)
        {
            // If sending the script fails, the flag is cleared so that later presses work again.
            backActionInProgress.set(false);
        }
    }

    void auxiliaryOnBackPressed()
    {
        // The flag is cleared before super.onBackPressed, which may finish the activity.
        backActionInProgress.set(false);
        super.onBackPressed();
    }


    /**
     * Runs on every resume. Any result other than SUCCESS shows a dialog, and dismissing it
     * finishes the activity.
     */
    private void checkForPlayService()
    {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            new AlertDialog.Builder(Main.this)
                    .setTitle(R.string.no_play_service_title)
                    .setIcon(R.drawable.ic_alert_colored)
                    .setMessage(R.string.no_play_service)
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * The settings item is offered where the world has push settings, outside the tutorial.
     */
    public void setSettingButtonVisibility() {
        // Nothing happens before the menu exists; onCreateOptionsMenu creates mSettingsItem.
        if (mSettingsItem == null) return;
        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        boolean visibility = gameServer.getSettings().optBoolean(GameServer.SETTINGS_PUSH_SETTINGS_ENABLED, false);
        // For example, a world with push settings during an active tutorial hides the item.
        mSettingsItem.setVisible(visibility && !TutorialController.getShared().getActive());
    }

    private void releaseMediaPlayer()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void playSound(int rawId)
    {
        // The previous sound is stopped first, so only one plays at a time.
        releaseMediaPlayer();
        try
        {
            // MediaPlayer.create returns null when the sound cannot be prepared. The start call
            // then throws, and the error is logged by the catch below.
            mMediaPlayer = MediaPlayer.create(this, rawId);
            mMediaPlayer.start();
        } catch (Exception e)
        {
            log("SoundError: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void log(String message)
    {
        String simpleClassName = this.getClass().getSimpleName();
        if (debug) Log.d(simpleClassName, message);
    }

    private void logEvent(BridgeEvent event)
    {
        String simpleClassName = this.getClass().getSimpleName();
        if (debugEvent) Log.d(simpleClassName, event.Name);
    }

    /**
     * Logs two durations: the time since startTimer, and the total since the event's own start
     * time. For example, with start 1000, event timer 900 and now 1030, it logs "30 Gesamt: 130".
     */
    private void logTime(String eventName, long startTimer, long gesamtStartTimer)
    {
        if (debugEventTime) Log.d("EventTimer", eventName + ": " + (System.currentTimeMillis() - startTimer) + " Gesamt: " + (System.currentTimeMillis() - gesamtStartTimer));
    }

    public String getVersion()
    {
        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // API 28 and above give the long version code; older versions use the int field. The
            // result looks like "name (code)".
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pinfo.getLongVersionCode() : pinfo.versionCode;
            return pinfo.versionName + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // An empty string is returned if the package lookup fails.
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The chrome client gets each result first. If it takes the result, the superclass and
        // Facebook do not see it, but the request-code checks below still run.
        if (!webChromeClient.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
            facebook.onActivityResult(requestCode, resultCode, data);
        }

        if(requestCode == SERVER_SELECTION_CODE)
        {

            if (resultCode == Activity.RESULT_OK)
            {
                // The server is read now, while the page load and the locale update run in a later
                // pass of the main handler.
                final GameServer server = ServerUtilities.getPreferredServer(this);
                mHandler.postDelayed(new Runnable(){
                    public void run()
                    {
                        mWebView.loadPage(URLBuilder.GetStartPage(Main.this));
                        updateLocale(server.getLocale());
                    }
                }, 1);
            }
        } else if (requestCode == COINS_CLAIM_CODE) {
            // RESULT_OK with the otherWorlds flag from the coins screen opens server selection.
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("otherWorlds", false)) {
                showServerSelection();
            }
        } else if (requestCode == DIRECT_COINS_WINDOW_CODE) {
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("shouldOpenShop", false)) {
                // The shop is started under COINS_CLAIM_CODE so that its own result reaches the
                // branch above.
                startActivityForResult(new Intent(Main.this, CoinsClaimActivity.class), COINS_CLAIM_CODE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServerSelectEvent event)
    {
        // Stores the new server before building the start page URL, so the URL points at that
        // server.
        ServerUtilities.setPreferredServer(this, event.getGameServer());
        mWebView.loadPage(URLBuilder.GetStartPage(Main.this));
        updateLocale(event.getGameServer().getLocale());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OpenBuildingLocationEvent event) {
        showNewBuildingDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShowHelpshiftButtonEvent event) {
        showHelpshiftButton(event.isShow());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AccountDeletedEvent event) {
        // The player's session ends as on a logout.
        if (isLoggedin) {
            // The Play Games link is removed only for a session that was logged in.
            PlayGamesServicesImpl.disassociateUserWithServer(this);
        }
        isLoggedin = false;
        mShownStartView = false;
        showLoggedInPanel(false);
        setHudVisibility(View.GONE);
        // Resets the preferred server's login URL as well as the local session flags above.
        ServerUtilities.resetLoginURLOnPreferredServer(this);
    }

    public void openWebPage(String url) {
        // A URL that no installed app can open is dropped without a message; only a null URL shows
        // the toast.
        if (url != null) {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.failed_to_open_external_url, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static FacebookImpl getFacebook() {
        return facebook;
    }

    /**
     * The tutorial hides refresh, hides settings on worlds with push settings, and shows the end
     * item; endTutorial reverses each change. Items that are still null before the menu exists are
     * skipped, and onCreateOptionsMenu then sets the end item from the tutorial state.
     */
    @Override
    public void startTutorial() {
        if (mRefreshItem != null) {
            mRefreshItem.setVisible(false);
        }
        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        boolean visibility = gameServer.getSettings().optBoolean(GameServer.SETTINGS_PUSH_SETTINGS_ENABLED, false);
        if (mSettingsItem != null && visibility) {
            mSettingsItem.setVisible(false);
        }
        if (mEndTutorialItem != null) {
            mEndTutorialItem.setVisible(true);
        }
    }

    @Override
    public void endTutorial() {
        if (mRefreshItem != null) {
            mRefreshItem.setVisible(true);
        }
        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        boolean visibility = gameServer.getSettings().optBoolean(GameServer.SETTINGS_PUSH_SETTINGS_ENABLED, false);
        if (mSettingsItem != null && visibility) {
            mSettingsItem.setVisible(true);
        }
        if (mEndTutorialItem != null) {
            mEndTutorialItem.setVisible(false);
        }
    }
}
