package de.welsatra.leitstellenspiel.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.ironsource.mediationsdk.IronSource;

import gameserver.GameServerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: plays the host's part and no more. It starts the game-server stand-in, points
 * the support settings at it, launches the manifest's launcher activity, follows the activities the
 * app starts, and plays the page: each step of the file named by -Dstart.events is either an array
 * of page events (the answer to the next bridge poll), {"app": "method", "arg": "..."} (a call on
 * the page's App interface; "{base}" in the file stands for the stand-in's address), or what the user does: {"tap": "text"} (where a finger
 * would: the shown, enabled text's nearest clickable ancestor, a list's item, or the lone button the text labels; or a shown menu
 * item) and {"back": true}; the page's answer {"answer": "start of a script", "value": ...} to the newest unanswered script
 * beginning so; the driver also plays the store and the ad network:
 * {"store": {sku details json}} lists a product's price, {"videoAvailable": true|false}, and the device:
 * {"grant": true|false} answers the pending permission request, {"location": {"latitude": .., "longitude": ..}} is a location
 * fix, {"pageError": true} fails the shown page's load; every page load the app starts finishes, and a screen that another
 * covers goes to the background and comes back when that one finishes. Page events
 * go to the page the user sees (a lightbox over the main page, the shop's free-coins page). After each step it prints what the screen shows and saves a PNG.
 * Run: mvn test -Dtest=StartDriver -Dstart.events=start/session.json [-Dstart.activity=MainDesktop]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {
    private int step = 0;
    private final Map<Activity, Activity> callers = new java.util.LinkedHashMap<>();
    /** The screens that another one has covered. */
    private final java.util.Set<Activity> background = new java.util.HashSet<>();
    /** Per web view, how many of its loads have finished. */
    private final Map<WebView, Integer> finishedLoads = new java.util.HashMap<>();
    /** The scripts and permission requests that have had their answer. */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    @Test
    public void start() throws Exception {
        GameServerStandIn server = AppHost.start();
        if (System.getProperty("start.recommendedVersion") != null) {
            String[] parts = System.getProperty("start.recommendedVersion").split("\\.");
            server.recommendedVersion = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        }
        String file = System.getProperty("start.events");
        JSONArray steps = file == null ? new JSONArray()
                : new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
                        .replace("{base}", server.url("")));

        Activity launcher = AppHost.launchApp();
        report("launch");
        String direct = System.getProperty("start.activity");
        if (direct != null) {
            // the host starts this screen itself, once the launcher has stored the preferred world
            for (int i = 0; i < 100 && shadowOf(launcher).peekNextStartedActivity() == null; i++) AppHost.settle(100);
            shadowOf(launcher).getNextStartedActivity();
            AppHost.launch(new Intent(launcher, Class.forName(launcher.getPackageName() + "." + direct)));
            report("started " + direct);
        }
        followStarted(8000);

        loadNewPages();
        for (int i = 0; i < steps.length(); i++) {
            Object item = steps.get(i);
            WebView page = pageOf(top());
            if (item instanceof JSONArray) {
                boolean answered = page != null && AppHost.answerPoll(page, item.toString());
                AppHost.settle(500);
                followStarted(1500);
                report((answered ? "page events " : "no bridge poll pending for ") + item);
            } else if (((JSONObject) item).has("tap")) {
                String label = ((JSONObject) item).getString("tap");
                report((tap(label) ? "tap " : "nothing to tap: ") + label);
                AppHost.settle(500);
                followStarted(1500);
                report("after tap " + label);
            } else if (((JSONObject) item).has("back")) {
                top().onBackPressed();
                AppHost.settle(500);
                report("back");
            } else if (((JSONObject) item).has("answer")) {
                String start = ((JSONObject) item).getString("answer");
                Object value = ((JSONObject) item).get("value");
                boolean done = answer(page, start, value.toString());
                AppHost.settle(500);
                followStarted(1500);
                report((done ? "page answered " + value + " to " : "no script to answer: ") + start);
            } else if (((JSONObject) item).has("grant")) {
                boolean grant = ((JSONObject) item).getBoolean("grant");
                boolean done = answerPermission(top(), grant);
                AppHost.settle(500);
                followStarted(1500);
                report(done ? "permission " + (grant ? "granted" : "denied") : "no permission request pending");
            } else if (((JSONObject) item).has("location")) {
                JSONObject fix = ((JSONObject) item).getJSONObject("location");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(fix.getDouble("latitude"));
                location.setLongitude(fix.getDouble("longitude"));
                shadowOf((LocationManager) top().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                AppHost.settle(500);
                report("location fix " + fix);
            } else if (((JSONObject) item).has("pageError")) {
                failLoad(page);
                AppHost.settle(500);
                report("page load failed: " + page.getUrl());
            } else if (((JSONObject) item).has("store")) {
                // the store's listing of a product (its price), as the Play Store would answer it
                BillingClient.addSkuDetailsForTest(((JSONObject) item).getJSONObject("store").toString());
            } else if (((JSONObject) item).has("videoAvailable")) {
                IronSource.setVideoAvailableForTest(((JSONObject) item).getBoolean("videoAvailable"));
                AppHost.settle(500);
                report("a video is " + (((JSONObject) item).getBoolean("videoAvailable") ? "" : "not ") + "available");
            } else {
                JSONObject call = (JSONObject) item;
                Object app = shadowOf(page).getJavascriptInterface("App");
                Method method = app.getClass().getMethod(call.getString("app"), String.class);
                method.invoke(app, call.optString("arg", null));
                AppHost.settle(500);
                followStarted(1500);
                report("App." + call.getString("app") + "(" + call.optString("arg", "") + ")");
            }
            returnResults();
            loadNewPages();
        }
        System.out.println("stand-in server saw: " + server.requests);
    }

    /** The newest activity that is not finishing: the one the user sees. */
    private static Activity top() {
        for (int i = AppHost.controllers.size() - 1; i > 0; i--) {
            if (!AppHost.controllers.get(i).get().isFinishing()) return AppHost.controllers.get(i).get();
        }
        return AppHost.controllers.get(0).get();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : AppHost.controllers) {
            if (controller.get() == activity) return controller;
        }
        throw new IllegalStateException("not launched by the host: " + activity);
    }

    /** The newest dialog shown over this activity, if any. */
    private static Dialog dialogOf(Activity activity) {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity) shown = dialog;
        }
        return shown;
    }

    private void followStarted(long timeout) throws Exception {
        Activity from = top();
        Activity next;
        while ((next = AppHost.follow(from, timeout)) != null) {
            callers.put(next, from);
            // the screen below goes to the background, as the system does
            if (!from.isFinishing() && background.add(from)) controllerOf(from).pause().stop();
            report("started " + next.getClass().getSimpleName());
            from = next;
        }
    }

    /** A screen that has finished goes away and hands its result to the one that started it, which comes back, as the system does. */
    private void returnResults() throws Exception {
        for (Map.Entry<Activity, Activity> entry : new ArrayList<>(callers.entrySet())) {
            if (entry.getKey().isFinishing()) {
                callers.remove(entry.getKey());
                ActivityController<? extends Activity> finished = controllerOf(entry.getKey());
                if (!background.remove(entry.getKey())) finished.pause().stop();
                finished.destroy();
                boolean comesBack = background.remove(entry.getValue());
                if (comesBack) controllerOf(entry.getValue()).restart();
                shadowOf(entry.getValue()).receiveResult(entry.getKey().getIntent(),
                        shadowOf(entry.getKey()).getResultCode(), shadowOf(entry.getKey()).getResultIntent());
                if (comesBack) controllerOf(entry.getValue()).resume();
                AppHost.settle(500);
                followStarted(1500);
                report("result of " + entry.getKey().getClass().getSimpleName());
            }
        }
    }

    /** The user taps the shown text (of the screen or its dialog) or the shown menu item with this text. */
    private static boolean tap(String label) {
        Activity activity = top();
        List<View> views = new ArrayList<>();
        Dialog dialog = dialogOf(activity);
        if (dialog != null) collect(dialog.getWindow().getDecorView(), views);
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
                return tapAt(view);
            }
        }
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).isEnabled() && label.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    /**
     * Where a finger on the text lands: its nearest clickable ancestor (nothing if that is disabled), the item of the
     * list it stands in, or else the lone clickable view of the smallest group around it (the button it labels).
     */
    private static boolean tapAt(View text) {
        for (View view = text; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isClickable()) return click(view);
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
        }
        for (ViewParent group = text.getParent(); group instanceof ViewGroup; group = group.getParent()) {
            List<View> clickable = new ArrayList<>();
            List<View> inside = new ArrayList<>();
            collect((View) group, inside);
            for (View view : inside) if (view.isClickable() && view.isShown()) clickable.add(view);
            if (!clickable.isEmpty()) return clickable.size() == 1 && click(clickable.get(0));
        }
        return false;
    }

    /** A finger on an enabled view clicks it, whether or not a listener takes the click; a disabled one takes nothing. */
    private static boolean click(View view) {
        if (view.isEnabled()) view.performClick();
        return view.isEnabled();
    }

    /** The page answers the newest script of its that begins so and has no answer yet; an object or array as its JSON text. */
    @SuppressWarnings("unchecked")
    private boolean answer(WebView page, String start, String value) {
        List<Object[]> scripts = AppHost.RecordingWebView.evaluated;
        for (int i = scripts.size() - 1; i >= 0; i--) {
            Object[] call = scripts.get(i);
            if (call[2] == page && call[1] != null && ((String) call[0]).startsWith(start) && answered.add(call)) {
                ((ValueCallback<String>) call[1]).onReceiveValue(value);
                return true;
            }
        }
        return false;
    }

    /** The user answers the screen's pending permission request, as the system delivers it. */
    private boolean answerPermission(Activity activity, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !answered.add(request)) return false;
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        AppHost.answerPermissions(activity, results);
        return true;
    }

    /** The page's main-frame load fails, as when the device has no connection. */
    private static void failLoad(WebView page) {
        final Uri url = Uri.parse(page.getUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        shadowOf(page).getWebViewClient().onReceivedError(page, request, error);
    }

    /** The screen's page: its last web view (a lightbox lies over the main page, which may be hidden behind the map). */
    private static WebView pageOf(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        WebView page = null;
        for (View view : views) {
            if (view instanceof WebView) page = (WebView) view;
        }
        return page;
    }

    /** The shown screen's web views finish the loads the app has started since the last step, as the device would. */
    private void loadNewPages() throws Exception {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            if (!(view instanceof WebView)) continue;
            WebView page = (WebView) view;
            int loads = 0;
            for (Object[] load : AppHost.RecordingWebView.loads) if (load[1] == page) loads++;
            Integer finished = finishedLoads.put(page, loads);
            if (page.getUrl() != null && (finished == null || loads > finished)) {
                shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);
                AppHost.finishLoading(page);
                AppHost.settle(500);
                report("page loaded: " + page.getUrl());
            }
        }
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private void report(String what) throws Exception {
        Activity activity = top();
        step++;
        System.out.println("== step " + step + ": " + what);
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        List<String> texts = new ArrayList<>();
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        System.out.println("texts: " + texts);
        Dialog dialog = dialogOf(activity);
        if (dialog != null) {
            List<View> dialogViews = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogViews);
            List<String> dialogTexts = new ArrayList<>();
            for (View view : dialogViews) {
                if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                    dialogTexts.add(((TextView) view).getText().toString());
                }
            }
            System.out.println("dialog: " + dialogTexts);
        }
        if (activity instanceof AppCompatActivity) {
            for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof LeitstellenMapFragment && ((LeitstellenMapFragment) fragment).getMap() != null) {
                    GoogleMap map = ((LeitstellenMapFragment) fragment).getMap();
                    List<String> markers = new ArrayList<>();
                    for (Marker marker : map.getMarkers()) markers.add(marker.getTitle() + "@" + marker.getPosition());
                    List<String> circles = new ArrayList<>();
                    for (Circle circle : map.getCircles()) circles.add(circle.getRadius() + "m@" + circle.getCenter());
                    List<String> polygons = new ArrayList<>();
                    for (Polygon polygon : map.getPolygons()) polygons.add(polygon.getPoints().toString());
                    System.out.println("map: markers=" + markers + " circles=" + circles + " polygons=" + polygons
                            + " camera=" + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom
                            + " style=" + (map.getMapStyle() == null ? "none" : map.getMapStyle().getJson()));
                }
            }
        }
        WebView page = pageOf(activity);
        if (page != null) System.out.println("last JS: " + AppHost.lastScript(page));
        if (ShadowToast.getLatestToast() != null) System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("app.outDir", "target"), "start/step-" + step + ".png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screen: " + out);
        }
    }
}
