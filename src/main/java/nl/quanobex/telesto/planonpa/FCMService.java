/*
 * Receives Firebase Cloud Messaging messages and turns each payload into a system notification
 * that opens StartupActivity. onMessageReceived checks the data map and the notification part
 * separately and calls sendNotification once for each part that is present. It passes the data map
 * either way, so its uniqueID and type entries become launch extras. Every notification is posted
 * under the same id, so each new one replaces the one shown before.
 */
package nl.quanobex.telesto.planonpa;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Map;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import nl.quanobex.telesto.planonpa.activities.main.StartupActivity;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private static int incrementId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The notification text here is the whole data map as rendered by Map.toString, for
            // example {type=3, uniqueID=abc}.
            sendNotification(remoteMessage.getData().toString(), remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
        
            // When a message carries both parts, this second call runs after the data one, and
            // because both use id 0 its notification replaces the first.
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getData());

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String messageBody, Map<String, String> data) {

        Intent intent = new Intent(this, StartupActivity.class);
        // CLEAR_TOP resumes an existing StartupActivity in the task and finishes the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A message about an object (the fields of PushMessage) opens that object after start-up.
        if (data.containsKey("uniqueID") && data.containsKey("type")) {
            // Short.parseShort throws NumberFormatException when type is not a whole number from
            // -32768 to 32767, for example 40000.
            intent.putExtra("notification", true).putExtra("uniqueId", data.get("uniqueID"))
                    .putExtra("type", Short.parseShort(data.get("type")));
        }

        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once; FLAG_UPDATE_CURRENT
        // puts this message's extras into it, so the latest notification opens its own object.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Planon")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
