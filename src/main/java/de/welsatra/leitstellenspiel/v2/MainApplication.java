/*
 * Starts the app-wide SDKs at process start and exposes the application context and a main-thread
 * Handler through static getters, which other code such as LocationHandler reads. A lifecycle
 * listener writes EnabledFeatures and SentrySDK state into each activity's saved bundle. It
 * restores that state when an activity is recreated from its bundle, since static state does not
 * survive a process restart.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import de.welsatra.leitstellenspiel.v2.SDKs.AppsFlyerImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.HelpShiftImpl;
import de.welsatra.leitstellenspiel.v2.SDKs.SentrySDK;
import de.welsatra.leitstellenspiel.v2.SDKs.XyAttributionImpl;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

public class MainApplication extends MultiDexApplication implements OnMapsSdkInitializedCallback {
    /**
     * Both are null until onCreate runs; they are set there and never replaced.
     */
    private static Context context;
    private static Handler handler;

    public void onCreate() {
        super.onCreate();
        // The legacy Maps renderer is requested, and this class receives the initialization
        // callback.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);

        PlayGamesSdk.initialize(this);
        // Set before the SDK inits below, so calls to getAppContext from those later steps get a
        // value.
        MainApplication.context = getApplicationContext();
        MainApplication.handler = new Handler(Looper.getMainLooper());

        Log.i("MainApplication", "onCreate APPLICATION");

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                Log.i("MainApplication", "onActivityCreated " + activity.getLocalClassName() + " " + savedInstanceState);
                // A non-null bundle means the activity is being recreated, possibly in a new
                // process, so the feature flags and Sentry state are read back and the Volley
                // singleton is set up with the application context.
                if (savedInstanceState != null) {
                    EnabledFeatures.onRestoreInstanceState(savedInstanceState);
                    SentrySDK.onRestoreInstanceState(savedInstanceState);
                    VolleySingleton.getInstance(activity.getApplicationContext());
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.i("MainApplication", "onActivityStarted");
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Log.i("MainApplication", "onActivityResumed");

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Log.i("MainApplication", "onActivityPaused");

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.i("MainApplication", "onActivityStopped");

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                Log.i("MainApplication", "onActivitySaveInstanceState");

                if (outState != null) {
                    // Saved into every activity's bundle, so the restore in onActivityCreated
                    // finds them whichever activity comes back first.
                    EnabledFeatures.onSaveInstanceState(outState);
                    SentrySDK.onSaveInstanceState(outState);
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                Log.i("MainApplication", "onActivityDestroyed " + activity.getLocalClassName());

            }
        });

        SentrySDK.init(this);

        // HelpShift is skipped in the desktop flavor; the other SDKs start in every flavor.
        if (!FlavorHelper.Companion.isDesktopMC()) {
            HelpShiftImpl.init(this);
        }

        AppsFlyerImpl.init(this);
        XyAttributionImpl.init(this);
        ConsentManagerImpl.init(this);
    }

    /**
     * Returns null if called before onCreate.
     */
    public static Context getAppContext() {
        return MainApplication.context;
    }

    public static Handler getHandler() { return handler; }

    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    }
}
