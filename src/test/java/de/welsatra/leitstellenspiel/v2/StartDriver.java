package de.welsatra.leitstellenspiel.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: plays the host's part and no more. It starts the game-server stand-in, points
 * the support settings at it, launches the manifest's launcher activity, follows the activities the
 * app starts, and plays the page: each step of the file named by -Dstart.events is either an array
 * of page events (the answer to the next bridge poll), {"app": "method", "arg": "..."} (a call on
 * the page's App interface; "{base}" in the file stands for the stand-in's address), or what the user does: {"tap": "text"} (a shown view, dialog button or
 * menu item with that text) and {"back": true}; the driver also plays the store and the ad network:
 * {"store": {sku details json}} lists a product's price, {"videoAvailable": true|false}. Page events
 * go to the page the user sees (a lightbox over the main page, the shop's free-coins page). After each step it prints what the screen shows and saves a PNG.
 * Run: mvn test -Dtest=StartDriver -Dstart.events=start/session.json [-Dstart.activity=MainDesktop]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {
    private int step = 0;
    private final java.util.Set<View> loaded = new java.util.HashSet<>();
    private final Map<Activity, Activity> callers = new java.util.LinkedHashMap<>();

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
            report("started " + next.getClass().getSimpleName());
            from = next;
        }
    }

    /** A screen that has finished hands its result to the one that started it, as the system does. */
    private void returnResults() throws Exception {
        for (Map.Entry<Activity, Activity> entry : new ArrayList<>(callers.entrySet())) {
            if (entry.getKey().isFinishing()) {
                callers.remove(entry.getKey());
                shadowOf(entry.getValue()).receiveResult(entry.getKey().getIntent(),
                        shadowOf(entry.getKey()).getResultCode(), shadowOf(entry.getKey()).getResultIntent());
                AppHost.settle(500);
                followStarted(1500);
                report("result of " + entry.getKey().getClass().getSimpleName());
            }
        }
    }

    /** The user taps the shown view (of the screen or its dialog) or menu item with this text. */
    private static boolean tap(String label) {
        Activity activity = top();
        List<View> views = new ArrayList<>();
        Dialog dialog = dialogOf(activity);
        if (dialog != null) collect(dialog.getWindow().getDecorView(), views);
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
                return view.performClick();
            }
        }
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (label.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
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

    /** Each web view that has appeared since the last step loads its page, as the device would. */
    private void loadNewPages() throws Exception {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof WebView && ((WebView) view).getUrl() != null && loaded.add(view)) {
                AppHost.finishLoading((WebView) view);
                AppHost.settle(500);
                report("page loaded: " + ((WebView) view).getUrl());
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
                            + " camera=" + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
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
