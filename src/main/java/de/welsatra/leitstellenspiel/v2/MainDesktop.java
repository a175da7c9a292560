/*
 * Hosts the game's web view in a fragment and wires the native shell around it: the loading
 * screen, the toolbar menu, back handling and activity results. On the first start it asks the
 * install referrer service for data before creating the web view fragment. Page loads drive
 * setLoading, which flushes actions queued through addPostLoadingAction onto mHandler. Bridge
 * events from the page are sent by reflection to per-event classes. Server choice flows through
 * ServerSelectEvent on the EventBus, which is registered only between onStart and onStop. Push
 * topic subscriptions are kept in line with a list the page sends.
 */
package de.welsatra.leitstellenspiel.v2;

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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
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
import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import de.welsatra.common.SupportSystem;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.OpenBuildingLocationEvent;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.ServerSelectEvent;
import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.SDKs.FacebookImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.LoginCallback;
import de.welsatra.leitstellenspiel.v2.WindowsApp.MCInputMapProvider;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Acts as the tutorial delegate, so TutorialController toggles the menu items here through
 * startTutorial and endTutorial. It also stands in as the layout listener.
 */
public class MainDesktop extends LocalizableActivity implements ViewTreeObserver.OnGlobalLayoutListener, TutorialDelegate
{
    private static String ARG_LIGHT_BOX_ID = "LightBoxID";
    /**
     * Static, so one Facebook helper is shared by every instance of this activity. Its instance
     * state is still saved and restored through each activity's bundle, and getFacebook exposes it
     * to other code.
     */
    private final static FacebookImpl facebook = new FacebookImpl();
    /**
     * Request codes for startActivityForResult. onActivityResult tells results apart by these
     * values in an if/else-if chain, so two equal codes would always take the first branch.
     */
    public static final int SERVER_SELECTION_CODE = 666;
    public static final int FILTER_OPTION_CODE = 667;
    public static final int COINS_CLAIM_CODE = 668;
    public static final int DIRECT_COINS_WINDOW_CODE = 669;
    public static final String MAP_FILTER = "map_filter";

    /**
     * Stays null until initWebViewFragment runs. executeJs and the page-load paths dereference it
     * without a check, so they must not run before the fragment exists.
     */
    public WebViewFragment mWebView;
    private View mLoadingScreen;
    private View mLoadingScreenProgress;
    private View mLoadingScreenRefresh;
    private MenuItem mRefreshItem;
    public ImageView fayeIndicator;
    private boolean debug = true;
    private boolean debugEvent = false;
    private boolean debugEventTime = false;
    public boolean isLoggedin = false;
    /**
     * Set while the page is deciding on a back press. Any further press is ignored until the
     * JavaScript callback or an exception clears it.
     */
    private AtomicBoolean backActionInProgress = new AtomicBoolean(false);
    private boolean mShowAllianceMenu = false;

    public boolean mUserHasBuildings = false;
    public boolean mShownStartView = false;
    private boolean mShownMigrationDialog = false;

    private boolean poiWasCreated = false;

    /**
     * Read and written only under postPageFinishedLock. It decides whether addPostLoadingAction
     * runs an action at once or queues it for the end of the load.
     */
    private boolean mLoadingPage = false;
    private LatLng mMapStartPosition;

    public String sessionId = "";
    /**
     * Bound to the looper of the thread that constructs the activity. That is the main thread, so
     * everything posted here runs on the UI thread. onStop drops all its pending work.
     */
    private final Handler mHandler = new Handler();
    private MenuItem mSettingsItem;
    private MenuItem mSelectServerItem;
    private MenuItem mEndTutorialItem;
    private int lastSelectedSegment = LoggedInSegments.Map.getButtonId();
    /**
     * Shared with the web view fragment, and it gets the first chance at every activity result.
     */
    private MCWebChromeClient webChromeClient = new MCWebChromeClient(this);
    private MediaPlayer mMediaPlayer;

    private LocationHandler locationHandler = new LocationHandler();
    private boolean queryUserLocation;

    /**
     * Copy-on-write, so setLoading can remove entries while it iterates over the same collection.
     */
    private Collection<Runnable> postPageFinishedActions = new CopyOnWriteArrayList<Runnable>();
    private Lock postPageFinishedLock = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Permits every operation on this thread under StrictMode, so disk or network access on
        // the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setTitle(R.string.title_activity_main);
        setContentView(R.layout.activity_main_desktop);
        // Stores the display density globally for Utils, for example 2.0 on an extra-high-density
        // screen.
        Utils.DisplayDensity = getResources().getDisplayMetrics().density;

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_up_btn);

        // initUI has to run before the web view fragment exists, because the listener's
        // loading-screen calls rely on the views it looks up.
        initUI();
        // The delegate is set before the tutorial state is restored from the bundle.
        TutorialController.getShared().setMainDelegate(this);
        TutorialController.getShared().onRestoreInstanceState(savedInstanceState);
        initFacebook(savedInstanceState);

        // Only the desktop flavor registers an input mapping provider with the Play Games input
        // client.
        if (FlavorHelper.Companion.isDesktopMC()) {
            Input inputClient = Input.getInputMappingClient(this);
            InputMappingProvider inputMappingProvider = new MCInputMapProvider();
            inputClient.setInputMappingProvider(inputMappingProvider);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A share intent installs support settings only when its MIME type equals this exact
        // literal. Any other shared type is ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("xy/settings".equals(type)) {
                handleSettingsUpdate(intent);
            }
        }

        // On the first start, web view creation waits until the referrer connection reports back.
        // It is triggered from setup-finished, from disconnected, or from a failed connect.
        // Several of these can fire, and initWebViewFragment's null guard keeps it to one
        // fragment.
        if (!Utils.isInstallReferrerSaved(MainDesktop.this)) {
            Log.d("FirstStart", "True");
            mReferrerClient = InstallReferrerClient.newBuilder(this).build();
            try {
                mReferrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        // Only OK saves the referrer. The other codes simply fall through to
                        // creating the web view.
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                // Connection established.
                                try {
                                    Context context = MainDesktop.this;
                                    ReferrerDetails response = mReferrerClient.getInstallReferrer();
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

                        initWebViewFragment();
                        // The connection is closed once it has been used, whatever the response
                        // code.
                        if (mReferrerClient != null) mReferrerClient.endConnection();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        initWebViewFragment();
                        if (mReferrerClient != null) mReferrerClient.endConnection();
                    }
                });
            } catch (Exception e) {
                initWebViewFragment();
            }
        } else {
            Log.d("FirstStart", "false");
            initWebViewFragment();
        }

        // On recreation the default handler set by the earlier fresh start stays in place, so it
        // is installed only when there is no saved state.
        if(savedInstanceState != null)
            return;
        // Sends uncaught exceptions from any thread to ErrorHandler for this activity class.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(this,this.getClass()));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Set only on the first-start path. The callbacks null-check it before they close the
     * connection.
     */
    InstallReferrerClient mReferrerClient;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Facebook and tutorial state go into the same bundle, which onCreate later hands back to
        // initFacebook and TutorialController.
        facebook.onSaveInstanceState(outState);
        TutorialController.getShared().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Called again after restore. It is a no-op when onCreate already found or created the
        // fragment, because of the mWebView null guard.
        initWebViewFragment();
    }

    /**
     * Installs support settings from the shared text extra and tells the user to restart. If the
     * install throws, the exception message is appended directly to the error text. A missing
     * extra does nothing.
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
        // The server-selection item is hidden on every resume. The page or login state has to make
        // it visible again.
        hideAll();
        super.onResume();

        // If Play services are not usable, this shows a dialog whose dismissal finishes the
        // activity.
        checkForPlayService();
    }

    /**
     * Does nothing before the fragment exists. Otherwise it hides the server item and asks the
     * fragment to reload, and the listener then shows the loading screen again.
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
        // Subscriber methods below receive events only while the activity is started, because
        // registration is undone in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop()
    {
        // This also drops post-loading actions already posted by setLoading and the delayed
        // server-page load from onActivityResult.
        if(mHandler != null)
        {
            // Drop all pending callbacks and messages of our handler
            mHandler.removeCallbacksAndMessages(null);
        }

        releaseMediaPlayer();
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the delegate stops TutorialController from calling into a destroyed activity.
        TutorialController.getShared().setMainDelegate(null);
        facebook.onDestroy();
        locationHandler.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home goes through onBackPressed, so the page decides on the back action first. Ending
        // the tutorial deactivates the controller before the page's tutorial.complete() runs. The
        // result is always the superclass result, even for items handled here.
        final int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.general_settings_button:
                Intent intent = new Intent(MainDesktop.this, GeneralSettingsActivity.class);
                intent.putExtra("isLoggedin", isLoggedin);
                startActivity(intent);
                break;
            case R.id.server_selection_item:
                showServerSelection();
                break;
            case R.id.end_tutorial_item:
                TutorialController.getShared().setActive(false);
                executeJs("tutorial.complete()");
                break;
            case R.id.main_menu_refresh:
                reloadMain();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showServerSelection()
    {
        startActivityForResult(new Intent(this, ServerSelectionActivity.class), SERVER_SELECTION_CODE);
    }

    public void showFilterActivity(View view) {
        executeJs("getMapFilterOptions();");
    };

    public void showCoinsClaimActivity(View view) {
        startActivityForResult(new Intent(this, CoinsClaimActivity.class), COINS_CLAIM_CODE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the menu with visibility taken from the login and tutorial state, then loads the
        // preferred server's flag as the server item's icon. A null preferred server makes getFlag
        // throw NullPointerException, which falls back to the bundled no-flag image.
        Utils.initImageLoader(this);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mRefreshItem = menu.findItem(R.id.main_menu_refresh);
        mSettingsItem = menu.findItem(R.id.general_settings_button);
        mSelectServerItem = menu.findItem(R.id.server_selection_item);
        mSelectServerItem.setVisible(isLoggedin);
        mEndTutorialItem = menu.findItem(R.id.end_tutorial_item);
        mEndTutorialItem.setVisible(TutorialController.getShared().getActive());

        try
        {
            VolleySingleton.getInstance(getApplicationContext()).getImageLoader().get(ServerUtilities.getPreferredServer(this).getFlag(), new ImageLoader.ImageListener()
            {
                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate)
                {
                    final Bitmap bitmap = response.getBitmap();
                    if(bitmap == null) return;

                    // The icon is set through mHandler, so it always lands on the main thread,
                    // whether the loader answers at once or later.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The highlight colour is white at alpha 180 out of 255, so it is
                            // partly transparent.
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

    /**
     * Only toggles the server-selection item. Before the menu has been created, it does nothing.
     */
    public void showLoggedOutPanel(boolean visible)
    {
        if(mSelectServerItem != null)
            mSelectServerItem.setVisible(visible);
    }

    private void hideAll()
    {
        showLoggedOutPanel(false);
    }

    private void initUI()
    {
        mLoadingScreen = findViewById(R.id.main_loading_screen);
        mLoadingScreenProgress = mLoadingScreen.findViewById(R.id.main_loading_screen_progressbar);
        mLoadingScreenRefresh = mLoadingScreen.findViewById(R.id.main_loading_screen_refresh);
        // The refresh button appears only in the error state and reloads the page.
        mLoadingScreenRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                reloadMain();
            }
        });
        TextView tvVersion = mLoadingScreen.findViewById(R.id.main_version_text);
        // Shows the version string from getVersion on the loading screen.
        tvVersion.setText(getVersion());
        fayeIndicator = findViewById(R.id.fayeIndicator);

    }

    /**
     * Does nothing if a fragment is already held, or if the state is saved, because committing a
     * transaction after state save throws. After recreation, it reuses the fragment the
     * FragmentManager restored. Otherwise it creates and adds a new one. Listeners are attached in
     * both cases because a restored fragment still points at the old activity's listener objects.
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
                // With the rollback flag set, or with no preferred server, startUrl stays null
                // when it is passed to newInstance.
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
            mWebView.setChromeClientIfNeeded(webChromeClient);
            mWebView.setBridgeEventListener(mBridgeEvents);
            mWebView.setLoadingAnimation(false);
            mWebView.setWebViewListener(mWebViewListener);
        }
    }

    private void initFacebook(Bundle savedState)
    {
        facebook.onRestoreInstanceState(savedState);
        // A successful login with a URL loads that URL in the web view. An error shows a dialog
        // that can only be dismissed with OK. A cancel does nothing.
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
                new AlertDialog.Builder(MainDesktop.this)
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

    /**
     * A null script is ignored, but mWebView must already exist. The callback receives whatever
     * the fragment passes back.
     */
    public void executeJs(String script, ValueCallback<String> callback)
    {
        if(script == null) return;
        mWebView.executeJs(script, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location handler gets every permission result after the superclass has seen it.
        locationHandler.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }

    /**
     * Submits only on a second consecutive click on the same view id. For example, tapping A then
     * A submits, while tapping A then B just records B.
     */
    private View.OnClickListener onLoggedOutButtonClick = new View.OnClickListener()
    {
        private View lastClick = null;

        @Override
        public void onClick(View v)
        {
            if (lastClick != null && lastClick.getId() == v.getId())
            {
                executeJs(getString(R.string.js_submit_click));
            } else
            {
                lastClick = v;
            }
        }
    };

    /**
     * The flag is stored in the main shared preferences and defaults to false. Once
     * checkIfCurrentServerIsSuggestedByRegion has run past its checks, it stays true.
     */
    public boolean isServerSuggested()
    {
        SharedPreferences settings = getSharedPreferences(getString(R.string.main_sharedpref), MODE_PRIVATE);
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
     * Offers the region-suggested server at most once. It stops early if it has already asked, if
     * either server is null, or if the preferred server's region flag is null or true. The dialog
     * text uses the system locale and puts the server and system countries into the message. Yes
     * posts ServerSelectEvent, which onMessageEvent handles, and No just closes.
     */
    public void checkIfCurrentServerIsSuggestedByRegion()
    {
        if (isServerSuggested())
        {
            return;
        }

        GameServer preferredServer = ServerUtilities.getPreferredServer(this);
        GameServer suggestedServer = ServerUtilities.getServerSuggestedByRegion(this);
        // The region flag is a Boolean object, so null is checked before it is unboxed for the
        // true test.
        if (preferredServer == null || suggestedServer == null || preferredServer.getSuggestedByRegionCode() == null || preferredServer.getSuggestedByRegionCode())
        {
            return;
        }

        String preferredServerCountry = preferredServer.getLocale().getCountry();
        // The text is resolved in the device's locale, not the app's current one.
        Context localizedContext = LocaleHelper.getConfigurationContextForLocale(this, LocaleHelper.getSystemLocale());
        Locale systemLocale = LocaleHelper.getSystemLocale();
        // Without a system locale, an empty string is put into the message.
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
                // Buttons exist only once the dialog is shown, so the flag icons are attached in
                // onShow. Padding is in pixels.
                Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                int padding = 8;
                yesButton.setCompoundDrawablePadding(padding);
                yesButton.setCompoundDrawablesWithIntrinsicBounds(yesImage, null, null, null);
                noButton.setCompoundDrawablePadding(padding);
                noButton.setCompoundDrawablesWithIntrinsicBounds(noImage, null, null, null);
            }
        });

        // The flag is set even when the activity is finishing and no dialog appeared, so that case
        // is never asked again.
        if(!isFinishing())
            dialog.show();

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
            Object function = mWebView.getBridge().getCachedFunction(event.Name);
            // getMethod to see if BridgeFunction exists
            try
            {
                Class<?> clazz = Class.forName("de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop." + event.Name);
                // The method is looked up before any instance is created, so a class without it is
                // never cached.
                Method method = clazz.getMethod("function", new Class[]{MainDesktop.class, BridgeEvent.class});
                if(function == null) {
                    function = clazz.newInstance();
                    mWebView.getBridge().cacheFunction(event.Name, function);
                }
                method.setAccessible(true);
                method.invoke(function, MainDesktop.this, event);
            }
            catch (Exception e)
            {
                // No specific implementation found, or it failed
                Log.w(MainDesktop.this.getClass().getSimpleName(), "Bridge event " + event.Name + " not handled", e);
            }

            // Logs this handler's own time and the total time since event.EventStartTimer, when
            // time logging is on.
            logTime(event.Name, eventStarttime, event.EventStartTimer);
        }
    };

    /**
     * Makes the push topics match the page's list. Each listed topic is subscribed, then every
     * previously saved topic not in the list is unsubscribed, and the new set is saved. For
     * example, saved {a,b} with list [b,c] subscribes b and c, unsubscribes a and saves {b,c}.
     * Input that is not a JSONObject is ignored.
     */
    public void subscribeToNotifications(Object topics) throws JSONException
    {
        if (topics == null || !(topics instanceof JSONObject)) return;
        JSONObject obj = (JSONObject) topics;

        JSONArray arr = (JSONArray) obj.get("list");

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        String topic;
        Set<String> newSubscriptions = new HashSet<>();
        // The old set is read before anything is saved, so the comparison uses the last run's
        // topics.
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
        // A topic list that is present but empty unsubscribes everything saved and stores an empty
        // set.
        saveSubscription(newSubscriptions);
    }

    /**
     * Uses commit, so the set is written before this returns.
     */
    public void saveSubscription(Set<String> set)
    {
        SharedPreferences settings = getSharedPreferences("subscriptions", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("subscriptions_set", set);
        editor.commit();
    }

    /**
     * Returns null when nothing has been saved yet. subscribeToNotifications then skips
     * unsubscribing.
     */
    public Set<String> getSubscription()
    {
        SharedPreferences settings = getSharedPreferences("subscriptions", MODE_PRIVATE);
        return settings.getStringSet("subscriptions_set", null);
    }

    /**
     * Page loads drive the loading flag. Start shows the progress screen. An error shows the
     * refresh button. Finish flushes queued actions and hides the screen, but only when the base
     * context and URL are non-null.
     */
    private WebViewFragment.WebViewListener mWebViewListener  = new WebViewFragment.WebViewListener() {
        @Override
        public void onStartLoading(String url) {
            setLoading(true);
            showLoadingScreen();
        }
        @Override
        public void onError() { setLoading(false); showLoadingScreenError();}
        @Override
        public void onFinishLoading(String url) {
            setLoading(false);
            log("onFinishLoading " + url + " - " + getBaseContext());
            if (getBaseContext() != null && url != null) {
                hideLoadingScreen();
            }
        }
        @Override
        public void mainWebViewWillBeReloaded() {
            Boolean active = TutorialController.getShared().getActive();
        }
    };

    /**
     * Progress state: the screen and spinner are visible and refresh is hidden.
     * showLoadingScreenError is the reverse for the two inner views.
     */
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

    /**
     * Treats the absence of a stored user_id as a first launch by comparing against the same
     * default passed to getLong.
     */
    private boolean isFirstLaunch()
    {
        SharedPreferences settings = getSharedPreferences(getString(R.string.main_sharedpref), Context.MODE_PRIVATE);
        if (settings.getLong("user_id", -99999999) == -99999999)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public void hideLoadingScreen()
    {
        if(mLoadingScreen != null)
        {
            mLoadingScreen.setVisibility(View.GONE);
        }
    }
    /**
     * When no page is loading and the flag is true, the action runs directly on the caller's
     * thread. Otherwise it is queued and later posted to the main thread when setLoading(false)
     * runs. The lock keeps this check from interleaving with a flush.
     */
    public void addPostLoadingAction(final Runnable action, boolean executeOnUIThreadIfNotLoading)
    {
        this.postPageFinishedLock.lock();
        try {
            if(!this.mLoadingPage && executeOnUIThreadIfNotLoading)
                action.run();
            else
                this.postPageFinishedActions.add(action);
        }
        finally
        {
            postPageFinishedLock.unlock();
        }

    }

    /**
     * When loading ends, each queued action is posted to mHandler and removed. The copy-on-write
     * list iterates over a snapshot, so removing entries is allowed. Actions added during the
     * flush wait for the lock, then see the flag already false.
     */
    public void setLoading(boolean loading)
    {
        postPageFinishedLock.lock();
        try {
            if (!loading) {
                for (final Runnable action : postPageFinishedActions) {
                    //we've reached the end of loading -> so let's perform the action if there is any.
                    mHandler.post(action);
                    postPageFinishedActions.remove(action);
                }
            }
            this.mLoadingPage = loading;
        }
        finally
        {
            postPageFinishedLock.unlock();
        }
    }

    /**
     * Asks the page first through onAndroidBack(). The callback receives the JavaScript result
     * encoded as JSON, so a JavaScript true arrives as the string "true" and the page has handled
     * it. Any other value falls back to the normal back action.
     */
    @Override
    public void onBackPressed()
    {
        if (backActionInProgress.get())
        {
            return;
        }
        backActionInProgress.set(true);
        try {
            if (mWebView != null) {
                mWebView.executeJs("onAndroidBack()", new ValueCallback<Object>() {
                    @Override
                    public void onReceiveValue(Object o) {
                        try {
                            // A null value throws here, which only clears the flag and performs no
                            // back action.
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
            backActionInProgress.set(false);
        }
    }

    /**
     * Clears the guard before the default back action, which may finish the activity.
     */
    void auxiliaryOnBackPressed()
    {
        backActionInProgress.set(false);
        super.onBackPressed();
    }


    /**
     * Any result other than SUCCESS, including one that can be repaired, leads to the dialog and
     * finish().
     */
    private void checkForPlayService()
    {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            new AlertDialog.Builder(MainDesktop.this)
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

    @Override
    public void onGlobalLayout()
    {
    }

    /**
     * Applies the enabled state recursively to a view and all of its descendants. A null view is
     * ignored.
     */
    private void enableDisableView(View view, boolean enabled)
    {
        if (view == null)
        {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++)
            {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Reads a flag from the preferred server's settings, with false as the default. The preferred
     * server must not be null.
     */
    private boolean isNewUserViewEnabled()
    {
        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        return gameServer.getSettings().optBoolean(GameServer.SETTINGS_NEW_USER_VIEW_ENABLED, false);
    }

    /**
     * Always hides the settings item. The menu must already be created, because mSettingsItem is
     * not null-checked here.
     */
    public void setSettingButtonVisibility() {
        mSettingsItem.setVisible(false);
    }

    /**
     * Nulling the field makes repeated calls harmless and tells playSound that no player is left.
     */
    private void releaseMediaPlayer()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Stops any sound that is playing before starting the new one. MediaPlayer.create returns null
     * on failure, so start() then throws, and that is caught and logged.
     */
    private void playSound(int rawId)
    {
        releaseMediaPlayer();
        try
        {
            mMediaPlayer = MediaPlayer.create(this, rawId);
            mMediaPlayer.start();
        } catch (Exception e)
        {
            log("SoundError: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Prints only while the debug field is true, tagged with the runtime class name.
     */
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

    private void logTime(String eventName, long startTimer, long gesamtStartTimer)
    {
        if (debugEventTime) Log.d("EventTimer", eventName + ": " + (System.currentTimeMillis() - startTimer) + " Gesamt: " + (System.currentTimeMillis() - gesamtStartTimer));
    }

    /**
     * Returns "versionName (versionCode)". It uses the long version code on Android P and later,
     * and an empty string if the package is not found.
     */
    public String getVersion()
    {
        try
        {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pinfo.getLongVersionCode() : pinfo.versionCode;
            return pinfo.versionName + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The chrome client sees each result first. If it consumes it, the superclass and Facebook are
     * skipped. The request-code branches below still run either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!webChromeClient.onActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
            facebook.onActivityResult(requestCode, resultCode, data);
        }

        if(requestCode == SERVER_SELECTION_CODE)
        {

            if (resultCode == Activity.RESULT_OK)
            {
                // The preferred server is read now, but the page load is posted to run 1 ms later,
                // after this result callback has returned.
                final GameServer server = ServerUtilities.getPreferredServer(this);
                mHandler.postDelayed(new Runnable(){
                    public void run()
                    {
                        mWebView.loadPage(URLBuilder.GetStartPage(MainDesktop.this));
                        updateLocale(server.getLocale());
                    }
                }, 1);
            }
        } else if (requestCode == COINS_CLAIM_CODE) {
            // Only an OK result carrying otherWorlds=true sends the user on to server selection.
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("otherWorlds", false)) {
                showServerSelection();
            }
        } else if (requestCode == DIRECT_COINS_WINDOW_CODE) {
            // An OK result asking for the shop opens the coins screen under COINS_CLAIM_CODE, so
            // its result is handled by the branch above.
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("shouldOpenShop", false)) {
                startActivityForResult(new Intent(MainDesktop.this, CoinsClaimActivity.class), COINS_CLAIM_CODE);
            }
        }
    }

    /**
     * Runs on the main thread. The chosen server is stored before the start page URL is built and
     * loaded, and then the app locale follows that server's locale.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ServerSelectEvent event)
    {
        ServerUtilities.setPreferredServer(this, event.getGameServer());
        mWebView.loadPage(URLBuilder.GetStartPage(MainDesktop.this));
        updateLocale(event.getGameServer().getLocale());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OpenBuildingLocationEvent event) {
    }

    /**
     * A null URL shows a toast. A URL that no installed activity can open is silently ignored.
     */
    public void openWebPage(String url) {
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
     * Hides refresh and shows the end-tutorial item. Settings is hidden only when the server
     * enables push settings. The preferred server must not be null.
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

    /**
     * Reverses startTutorial: refresh comes back, settings returns only under the same server
     * setting, and end-tutorial is hidden.
     */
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

    /**
     * Logs each lightbox event name through log.
     */
    private BridgeEventListener mLightboxBridge = new BridgeEventListener() {
        @Override
        public void onEvent(BridgeEvent event) {
            log("LightboxBridge: " + event.Name);
            switch (event.Name) {

            }
        }
    };
}
