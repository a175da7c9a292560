/*
 * Starts the game server through AppHost, initialises the image loader, then asks the APNG loader
 * held by VolleySingleton for one animated icon and one still icon by URL. Each listener stores
 * its result in a concurrent map keyed by path, because responses come back through the looper
 * rather than on the test's own call path. Any error fails the test at once. The test then runs
 * the main looper until both icons are in, and checks the animation flag, the interval, the frame
 * count and pixel colours.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import com.android.volley.VolleyError;

import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNG;
import de.welsatra.leitstellenspiel.v2.utils.apngs.APNGLoader;

import gameserver.GameServerStandIn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Map icons load as the markers load them: the shared queue's APNG loader, from the game server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApngLoadingTest {

    @Test
    public void animatedIconSplitsIntoItsFramesAndAStillIconGivesOne() throws Exception {
        GameServerStandIn server = AppHost.start();
        Utils.initImageLoader(ApplicationProvider.getApplicationContext());
        // Markers ask without a context once the queue exists.
        APNGLoader loader = VolleySingleton.getInstance(null).getAPNGLoader();
        final Map<String, APNG> loaded = new ConcurrentHashMap<>();
        for (final String path : new String[]{"/images/special.apng", "/flags/de.png"}) {
            loader.get(server.url(path), new APNGLoader.ResponseListener() {
                @Override
                public void onResponse(APNG response, boolean isImmediate) {
                    // A null response is skipped rather than stored, so only a decoded icon counts
                    // toward the two that the wait loop needs.
                    if (response != null) loaded.put(path, response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    throw new AssertionError(path, error);
                }
            });
        }
        // At most 50 rounds of 100 ms, about five seconds, stopping once both paths are in the
        // map; if one never arrives, the get below returns null and the first call on it fails.
        for (int i = 0; i < 50 && loaded.size() < 2; i++) AppHost.settle(100);

        APNG animation = loaded.get("/images/special.apng");
        assertTrue(animation.isAnimated());
        assertEquals(500, animation.getInterval());
        assertEquals(2, animation.getFrames().length);
        // Pixel (8, 8) is sampled in each frame: red first, then blue, so frame order is checked
        // as well as the frame count.
        assertEquals(Color.RED, animation.getFrames()[0].getBitmap().getPixel(8, 8));
        assertEquals(Color.BLUE, animation.getFrames()[1].getBitmap().getPixel(8, 8));

        APNG still = loaded.get("/flags/de.png");
        assertFalse(still.isAnimated());
        assertEquals(1, still.getFrames().length);
    }
}
