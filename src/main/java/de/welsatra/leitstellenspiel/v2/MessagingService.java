/*
 * Receives Firebase Cloud Messaging callbacks; on a message it only logs the data payload and the
 * notification body, joined into one string. A helper builds a high-priority notification that
 * opens Main with the given text under a random id. A refreshed token is only logged.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "MessagingService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        String msg = "";
        Log.d(TAG,  remoteMessage.getData() + "" );
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The data map is appended in its toString form, e.g. {type=alert}.
            msg+= remoteMessage.getData();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The body follows the data after a space, so with no data payload the string starts
            // with a space.
            msg+= " " + remoteMessage.getNotification().getBody();
        }

        Log.d(TAG, msg);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // A random id from 0 to 59999 lets successive notifications appear side by side instead of
        // replacing each other, unless two draws happen to match.
        int requestCode = new Random().nextInt(60000);

        Intent intent = new Intent(this, Main.class);
        // CLEAR_TOP makes an existing Main in the task come to the front, with the activities
        // above it finished, rather than a new one being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        int color = 0;
        // Context.getColor exists only from API 23; older versions go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = getColor(R.color.colorPrimary);
        }
        else {
            color = ContextCompat.getColor(this, R.color.colorPrimary);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setColor(color)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        notificationBuilder.setStyle(new NotificationCompat.InboxStyle());
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(requestCode /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");
    }
}
