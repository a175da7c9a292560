/*
 * Checks three Utils helpers under Robolectric: each test builds its input, calls one helper and
 * asserts on what comes out. triggerRebirth is judged by the activity it starts and the process it
 * ends. htmlToString is judged by the text it gives for a present key and an absent one.
 * addHighlight is judged by the size and a few pixels of the bitmap it returns.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;

import androidx.test.core.app.ApplicationProvider;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    private final Application application = ApplicationProvider.getApplicationContext();

    @Test
    public void rebirthRelaunchesLoadingActivityWithTheExtrasAndEndsTheProcess() {
        Bundle extras = new Bundle();
        extras.putString("stacktrace", "trace");
        Utils.triggerRebirth(application, extras);

        Intent restart = shadowOf(application).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        // The flags are compared as a whole, so exactly new-task and clear-task must be set and no
        // other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals("trace", restart.getStringExtra("stacktrace"));
        // Robolectric's ShadowProcess records the kill instead of ending the test JVM, so the test
        // can assert it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void htmlOfThePageBecomesPlainText() {
        JSONObject mission = new JSONObject();
        mission.put("caption", "<b>Fire</b> &amp; rescue");
        assertEquals("Fire & rescue", Utils.htmlToString(mission, "caption"));
        // A key missing from the object gives null, not an empty string.
        assertNull(Utils.htmlToString(mission, "address"));
    }

    @Test
    public void highlightedFlagHasTheMenuIconsSizeWithTheFlagInsideTheBox() {
        Bitmap flag = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        flag.eraseColor(Color.RED);
        // The white is partly transparent (alpha 180), so the pixel check below also proves the
        // alpha is kept.
        int highlight = Color.argb(180, 255, 255, 255);
        Bitmap icon = Utils.addHighlight(flag, 80, 55, highlight);

        // The 16x16 flag becomes an 80x55 icon; the centre (40,27) and (6,6) must show the flag's
        // red, and (40,2) near the top edge must show the highlight exactly.
        assertEquals(80, icon.getWidth());
        assertEquals(55, icon.getHeight());
        assertEquals(Color.RED, icon.getPixel(40, 27));
        assertEquals(Color.RED, icon.getPixel(6, 6));
        assertEquals(highlight, icon.getPixel(40, 2));
    }
}
