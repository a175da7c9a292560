/*
 * Checks the app's handling of uncaught exceptions. After launch, the default handler is the one
 * the app installed. Calling it reports the throwable through SentrySDK and starts LoadingActivity
 * in a cleared task, with the stack trace as an extra. A directly built ErrorHandler deletes
 * ZoomTables.data from the files directory for a crash whose trace names the Maps vector renderer,
 * and keeps the file for another crash. The JVM's handler is captured when the test is created and
 * restored after each test, so the app's handler does not outlive it.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.SDKs.SentrySDK;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class CrashTest {
    /**
     * Captured when JUnit creates the test instance, before any launch in the test installs the
     * app's handler.
     */
    private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    @Test
    public void crashInMainIsReportedAndRestartsTheAppWithTheTrace() throws Exception {
        AppHost.start();
        Activity main = AppHost.follow(AppHost.launchApp(), 20000);

        IllegalStateException crash = new IllegalStateException("boom");
        // The installed handler is called directly instead of throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // assertSame: the very throwable object reaches SentrySDK, not a copy or a wrapper.
        assertSame(crash, SentrySDK.getLastCaptureForTest());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        // The trace text begins with the throwable's toString, which is the class name followed by
        // the message.
        assertTrue(restart.getStringExtra("stacktrace").startsWith("java.lang.IllegalStateException: boom"));
        // FLAG_ACTIVITY_CLEAR_TASK makes the restart replace the crashed activities rather than
        // stack on them.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void onlyAMapsRendererCrashClearsItsZoomTables() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File zoomTables = new File(context.getFilesDir(), "ZoomTables.data");
        // createNewFile returns false if the file already exists, so this also checks that no
        // earlier test left it behind.
        assertTrue(zoomTables.createNewFile());
        ErrorHandler handler = new ErrorHandler(context, Main.class);

        // A crash whose trace is the test's own stack keeps the file.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("elsewhere"));
        assertTrue(zoomTables.exists());

        IllegalStateException mapsCrash = new IllegalStateException("tiles");
        // The trace is replaced so that its only frame names the Maps renderer class.
        mapsCrash.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("com.google.maps.api.android.lib6.gmm6.vector.Renderer", "draw", "Renderer.java", 1)});
        handler.uncaughtException(Thread.currentThread(), mapsCrash);
        assertFalse(zoomTables.exists());
    }
}
