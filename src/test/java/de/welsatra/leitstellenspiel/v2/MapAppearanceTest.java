/*
 * Robolectric test that the map style follows the appearance picked in MapSettingsActivity: dark
 * gives the night style JSON and system gives no style. Main is kept as a controller so choose can
 * pause and stop it while the settings are shown, then restart and resume it afterwards; the map
 * is checked only after that return.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 10: the appearance chosen in the map settings styles the map when it shows again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class MapAppearanceTest {
    /**
     * A controller rather than the activity, so the test can drive Main's lifecycle across the
     * settings round trip.
     */
    private ActivityController<Main> main;

    @Test
    public void chosenAppearanceStylesTheMapWhenItShowsAgain() throws Exception {
        AppHost.start();
        Context context = ApplicationProvider.getApplicationContext();
        Activity loading = AppHost.launchApp();
        // Waits in 100 ms steps, failing after 100 tries, for the loading activity to start Main.
        // Main is then built from that intent.
        for (int i = 0; shadowOf(loading).peekNextStartedActivity() == null; i++) {
            assertTrue("Main not started", i < 100);
            AppHost.settle(100);
        }
        main = Robolectric.buildActivity(Main.class, shadowOf(loading).getNextStartedActivity()).setup();
        AppHost.settle(200);
        GoogleMap map = main.get().mLeitstellenMap.getMap();
        // Without a choice the map follows the system, which is light here.
        assertNull(map.getMapStyle());

        choose(R.id.buttonDark);
        assertEquals(context.getString(R.string.map_style_night), map.getMapStyle().getJson());
        choose(R.id.buttonSystem);
        assertNull(map.getMapStyle());
    }

    /** Opens the map settings from the map, picks an appearance and goes back to the map. */
    private void choose(int button) throws InterruptedException {
        main.get().findViewById(R.id.main_map_settings_button).findViewById(R.id.image_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<MapSettingsActivity> settings = Robolectric.buildActivity(MapSettingsActivity.class, intent).setup();
        // Main is paused and stopped before the choice and resumed only after the settings are
        // destroyed, the sequence seen when one activity covers another.
        main.pause().stop();
        settings.get().findViewById(button).performClick();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        // The assertions after choose read the style right after this restart and resume, so the
        // new style has to be applied on the way back.
        main.restart().resume();
        AppHost.settle(200);
    }
}
