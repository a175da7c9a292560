package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.text.HtmlCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNG;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNGLoader;

import oupson.apng.APNGDisassembler;

import org.json.simple.JSONObject;

public class Utils {

    /**
     * Screen density set by the main activity. Marker icons are scaled by it.
     */
    public static float DisplayDensity = 1f;

    private static final String INSTALL_REFERRER_KEY = "install_referrer";

    /**
     * Status and navigation bars stay hidden until the user swipes them in.
     */
    public static void hideSystemBars(Activity activity) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Creates the shared request queue with its image loaders.
     */
    public static void initImageLoader(Context context) {
        VolleySingleton.getInstance(context);
    }

    /**
     * Fetches an icon into the APNG cache so markers find it there. May be called off the main
     * thread; the load is posted to it.
     */
    public static boolean preLoadImage(final String url) {
        if (url == null || url.isEmpty()) return false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VolleySingleton.getInstance(null).getAPNGLoader().get(url, new APNGLoader.ResponseListener() {
                    @Override
                    public void onResponse(APNG response, boolean isImmediate) {
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }
        });
        return true;
    }

    /**
     * Starts LoadingActivity in a new task with the given extras and ends this process.
     */
    public static void triggerRebirth(Context context, Bundle extras) {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) intent.putExtras(extras);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }

    public static boolean isInstallReferrerSaved(Context context) {
        return context.getSharedPreferences(context.getString(R.string.main_sharedpref), Context.MODE_PRIVATE).contains(INSTALL_REFERRER_KEY);
    }

    public static void saveInstallReferrer(Context context, String referrer) {
        context.getSharedPreferences(context.getString(R.string.main_sharedpref), Context.MODE_PRIVATE)
                .edit().putString(INSTALL_REFERRER_KEY, referrer).apply();
    }

    /**
     * Draws the bitmap into a width x height rounded box filled with the highlight color.
     */
    public static Bitmap addHighlight(Bitmap bitmap, int width, int height, int color) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 5f, height / 5f, paint);
        int inset = height / 10;
        canvas.drawBitmap(bitmap, null, new Rect(inset, inset, width - inset, height - inset), null);
        return result;
    }

    /**
     * Plain cast: values outside the int range wrap around.
     */
    public static int longToIntUnsafe(long value) {
        return (int) value;
    }

    public static boolean isDarkModeOn() {
        int nightMode = MainApplication.getAppContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The address lines joined by ", ", or "" when there are none.
     */
    public static String AdressToString(Address address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) builder.append(", ");
            builder.append(address.getAddressLine(i));
        }
        return builder.toString();
    }

    /**
     * A null bitmap gives null, which leaves the marker hidden.
     */
    public static BitmapDescriptor createMarkerIcon(Bitmap bitmap) {
        if (bitmap == null) return null;
        if (DisplayDensity != 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * DisplayDensity)),
                    Math.max(1, Math.round(bitmap.getHeight() * DisplayDensity)), true);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The value under key with HTML tags removed and entities decoded, e.g. "A &amp; B" gives
     * "A & B". A missing key gives null.
     */
    public static String htmlToString(JSONObject json, String key) {
        Object value = json.get(key);
        if (value == null) return null;
        return HtmlCompat.fromHtml(value.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    public static APNGDisassembler getApngDisassembler() {
        return new APNGDisassembler();
    }
}
