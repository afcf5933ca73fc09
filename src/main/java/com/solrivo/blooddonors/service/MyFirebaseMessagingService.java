/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. Incoming messages are
 * dropped when the user has turned push off. Otherwise the title and body come from the
 * notification payload, or else from the data map's "title" and "message" keys, and are shown as a
 * high-priority notification that opens MainActivity with the data map attached as JSON. A new
 * token is always saved locally, and it is sent to the server only for a logged-in donor, as an
 * empty string while push is off.
 */
package com.solrivo.blooddonors.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.data.network.ApiService;
import com.solrivo.blooddonors.ui.main.MainActivity;
import com.solrivo.blooddonors.utils.AuthManager;
import com.solrivo.blooddonors.utils.NotificationPreferenceHelper;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";
    private static final String CHANNEL_ID = "blood_donors_notifications";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The preference check comes first, so nothing is shown while push is disabled, even for a
        // message that carries a notification payload.
        if (!NotificationPreferenceHelper.isPushEnabled(getApplicationContext())) {
            return;
        }

        String title = "";
        String message = "";
        Map<String, String> data = remoteMessage.getData();

        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        } else if (data.size() > 0) {
            title = data.get("title");
            message = data.get("message");
        }

        // A message that has a body but a null or empty title is ignored without showing anything.
        if (title != null && !title.isEmpty()) {
            showNotification(title, message, data);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        AuthManager authManager = new AuthManager(getApplicationContext());
        authManager.saveFirebaseToken(token);

        if (authManager.isLoggedIn() && authManager.getDonor() != null) {
            // The local save above happens regardless of the setting; only the value the server
            // receives depends on the push preference.
            String tokenToSend = NotificationPreferenceHelper.isPushEnabled(getApplicationContext()) ? token : "";
            ApiService.getInstance(getApplicationContext())
                    .updateFirebaseToken(authManager.getDonor().getId(), tokenToSend);
        }
    }

    private void showNotification(String title, String message, Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("navigate_to", "notification_view");
        // The whole data map travels as JSON under "notification_json". When only a notification
        // payload arrived, this map can be empty.
        intent.putExtra("notification_json", new JSONObject(data).toString());

        // The current time, cast to int, serves as the request code, so each notification gets its
        // own PendingIntent with its own extras instead of reusing an earlier one. FLAG_ONE_SHOT
        // lets that intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Creating the channel again on each call
        // leaves an existing channel's importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Blood Donors Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Using the time as the notification id as well makes each notification a separate entry
        // rather than a replacement for the previous one.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
}
