package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import de.welsatra.common.SupportSettings;
import de.welsatra.common.SupportSystem;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import gameserver.GameServerStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, shared by the tests and the start driver: the game-server stand-in, the support
 * settings that point at it (as the xy/settings intent would store them), the activities the app
 * starts, and the page's side of the bridge poll.
 */
public final class AppHost {
    private static GameServerStandIn server;
    /** The activities launched as the system would, newest last; get() follows a recreation. */
    public static final List<ActivityController<? extends Activity>> controllers = new CopyOnWriteArrayList<>();

    /** A WebView shadow that keeps every script the app evaluates, with its callback and web view, and every page load. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<Object[]> evaluated = new CopyOnWriteArrayList<>();
        /** The URL and web view of each load, oldest first. */
        public static final List<Object[]> loads = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            evaluated.add(new Object[]{script, callback, realView});
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
            super.loadUrl(url, additionalHttpHeaders);
            loads.add(new Object[]{url, realView});
        }

        /** A real WebView has nothing to restore from a null bundle; the plain shadow throws. */
        @Implementation
        protected WebBackForwardList restoreState(Bundle inState) {
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /** Starts the stand-in once, points the app's support settings at it, clears the app's caches. */
    public static GameServerStandIn start() throws Exception {
        if (server == null) server = new GameServerStandIn();
        SupportSystem.installNewSupportSettings(ApplicationProvider.getApplicationContext(),
                new SupportSettings(server.routingServiceURL(), null, server.dispatcherURL()));
        setStatic(SupportSystem.class, "cachedSettings", null);
        setStatic(ServerUtilities.class, "preferredServer", null);
        setStatic(ServerUtilities.class, "availableServers", new GameServer[0]);
        setStatic(de.welsatra.leitstellenspiel.v2.utils.VolleySingleton.class, "instance", null);
        // screens of earlier tests, never stopped, must not hear this test's events
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        server.routingDown = false;
        RecordingWebView.evaluated.clear();
        RecordingWebView.loads.clear();
        controllers.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper while background work (the app's HTTP calls) comes in. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the app starts an activity, and creates it as the system would. */
    public static Activity follow(Activity from, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(from).getNextStartedActivity();
            // a system screen (such as a permission request) is the device's, not the app's
            if (next != null && next.getComponent() != null) return launch(next);
            if (next != null) continue;
            settle(100);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    public static Activity launchApp() {
        Context context = ApplicationProvider.getApplicationContext();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** The launcher's way to the main screen, its login page loaded. */
    public static Main launchMain() throws InterruptedException {
        Main main = (Main) follow(launchApp(), 8000);
        for (int i = 0; i < 50 && page(main).getUrl() == null; i++) settle(100);
        finishLoading(page(main));
        return main;
    }

    /** A fresh start through the launcher to Main, where the player has logged in on the map. */
    public static Main loggedInMain() throws Exception {
        start();
        Main main = launchMain();
        answerPoll(page(main), "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s-1\",\"start_view\":\"map\"}}]");
        return main;
    }

    /** A fresh start to Main as LoadingActivity leaves it: the stand-in's worlds stored, the first one preferred. */
    public static Main mainWithStoredWorlds() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        JSONArray worlds = start().worlds();
        ServerUtilities.setAvailableServers(context, new GameServer[]{
                GameServer.CreateGameServerFromJson(worlds.getJSONObject(0)), GameServer.CreateGameServerFromJson(worlds.getJSONObject(1))});
        ServerUtilities.setPreferredServer(context, ServerUtilities.getAvailableServers(context)[0]);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        finishLoading(page(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return main;
    }

    /** The world's page in Main. */
    public static WebView page(Main main) {
        return page(main.mWebView);
    }

    /** The page a web-view fragment shows. */
    public static WebView page(WebViewFragment fragment) {
        return fragment.getView().findViewById(R.id.wvf_webview);
    }

    /** Settles until the condition holds; fails after about ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 100);
            settle(100);
        }
    }

    /** The system's answer to the activity's last permission request, delivered as the system does. */
    public static void answerPermissions(Activity activity, int... results) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        dispatch.invoke(activity, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer, "test");
    }

    /** The page loads the URL its web view was told to load. */
    public static void finishLoading(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /** Answers the web view's pending bridge poll with these page events, as the page would. */
    @SuppressWarnings("unchecked")
    public static boolean answerPoll(WebView webView, String events) throws InterruptedException {
        String poll = webView.getContext().getString(R.string.js_mobile_bridge_request);
        long end = System.currentTimeMillis() + 10000;
        do {
            settle(100);
            for (Object[] call : new ArrayList<>(RecordingWebView.evaluated)) {
                if (poll.equals(call[0]) && call[1] != null && call[2] == webView) {
                    RecordingWebView.evaluated.remove(call);
                    ((ValueCallback<String>) call[1]).onReceiveValue(JSONObject.quote(events));
                    settle(300);
                    return true;
                }
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Answers the next bridge poll; on a busy machine the first poll may come late. */
    public static void answerNextPoll(WebView webView, String events) throws InterruptedException {
        // answerPoll already waits for the poll to come
        assertTrue("no bridge poll", answerPoll(webView, events));
    }

    /** The last script the app evaluated that is not the bridge poll. */
    public static String lastScript(WebView webView) {
        String poll = webView.getContext().getString(R.string.js_mobile_bridge_request);
        for (int i = RecordingWebView.evaluated.size() - 1; i >= 0; i--) {
            Object[] call = RecordingWebView.evaluated.get(i);
            if (!poll.equals(call[0]) && call[2] == webView) return (String) call[0];
        }
        return null;
    }
}
