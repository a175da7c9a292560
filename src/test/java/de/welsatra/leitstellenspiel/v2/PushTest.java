/*
 * Covers both ends of push messaging. Topics that the page lists in mobile_push_channel become the
 * FirebaseMessaging subscriptions, and a later list replaces the earlier one. The service that the
 * manifest declares for the messaging event handles an incoming message and logs it. The topic set
 * of the FirebaseMessaging instance is shared, so it is cleared before Main launches.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class PushTest {

    @Test
    public void thePagesPushChannelsAreSubscribedAndDroppedOnesUnsubscribed() throws Exception {
        AppHost.start();
        // Cleared before Main launches, so only the topics from the events below are counted.
        FirebaseMessaging.getInstance().getTopics().clear();
        Main main = AppHost.launchMain();
        assertTrue(AppHost.answerPoll(AppHost.page(main), "[{\"f\":\"mobile_push_channel\",\"p\":{\"list\":[\"alliance_12\",\"user_7\"]}}]"));
        assertEquals(new HashSet<>(Arrays.asList("alliance_12", "user_7")), FirebaseMessaging.getInstance().getTopics());

        // The new list replaces the old one: alliance_12, which is no longer listed, is
        // unsubscribed rather than kept.
        assertTrue(AppHost.answerPoll(AppHost.page(main), "[{\"f\":\"mobile_push_channel\",\"p\":{\"list\":[\"user_7\"]}}]"));
        assertEquals(Collections.singleton("user_7"), FirebaseMessaging.getInstance().getTopics());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDeclaredMessagingServiceReceivesAPush() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Finds the service through the manifest's intent filter instead of naming the class, so
        // the test fails if no service, or more than one, declares the action.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(1, services.size());
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(type).create().get();

        // The message has a topic sender, a data map and a notification body; the last log line
        // under MessagingService.TAG must show the data map and then the body.
        service.onMessageReceived(new RemoteMessage("/topics/user_7", Collections.singletonMap("mission", "42"), "Fire at the station"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MessagingService.TAG);
        assertEquals("{mission=42} Fire at the station", logs.get(logs.size() - 1).msg);
    }
}
