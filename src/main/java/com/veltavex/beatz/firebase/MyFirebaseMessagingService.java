/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * SplashScreenActivity. onMessageReceived resets three per-message fields, copies every data entry
 * into a Bundle and picks out the screen, message and image URL. It then calls showNotification,
 * which builds the notification from those fields and attaches the Bundle as the launch intent's
 * extras. The fields are instance state shared by both methods, so they keep the last message's
 * values between calls. loadBitmap fetches the optional image on the calling thread before the
 * notification is posted.
 */
package com.veltavex.beatz.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veltavex.beatz.R;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.ui.activity.SplashScreenActivity;

import java.util.Map;
import java.util.concurrent.ExecutionException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String logTag = Logger.getTag(FirebaseMessagingService.class);

    /**
     * Holds the text from the data key message. It is passed in as the title and collapsed text,
     * and read directly for the expanded text.
     */
    String messageText = "";

    String screenName = "";

    /**
     * Holds the URL from the data key imageUrl. When it is non-empty, the notification switches to
     * a picture style built from this image.
     */
    String imageUrl = "";

    private void showNotification(String messageBody, Bundle bundle) {
        Intent intent;

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtras(bundle);
        // With CLEAR_TOP and SINGLE_TOP together, an existing SplashScreenActivity in the task is
        // reused and the activities above it are closed, instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // One request code per notification, so each keeps its own message's extras.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,
                        notificationId, /* Request code */
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        long when = System.currentTimeMillis();

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BEATS_CHANNEL_ID");
            builder.setContentTitle(messageBody)
                    .setContentText(messageBody)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(getResources().getColor(R.color.colorPrimaryRed))
                    .setWhen(when)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));

            if (imageUrl != null && !imageUrl.isEmpty()) {
                // BigPictureStyle replaces the BigTextStyle set above, because a builder keeps
                // only its last style. The image load blocks until Glide returns or fails.
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadBitmap(imageUrl))
                        .setSummaryText(messageText));
            }

            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BEATS_CHANNEL_ID");
            builder.setContentTitle(messageBody)
                    .setContentText(messageBody)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(getResources().getColor(R.color.colorPrimaryRed))
                    .setWhen(when)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));

            if (imageUrl != null && !imageUrl.isEmpty()) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadBitmap(imageUrl))
                        .setSummaryText(messageText));
            }

            notification = builder.build();
        }

        // AUTO_CANCEL removes the notification when it is tapped. The defaults add the system
        // sound and vibration.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        assert notificationManager != null;
        // The id matches the request code, so each message is posted as its own notification
        // rather than replacing an earlier one. Two messages in the same millisecond would share
        // an id, and the later one would replace the first.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logVerbose(logTag, "From: " + remoteMessage.getFrom());

        Bundle bundle = new Bundle();
        // A message without one of these entries leaves it empty, not as the last message set it.
        screenName = "";
        messageText = "";
        imageUrl = "";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.logError(logTag, "Message data payload: " + remoteMessage.getData());

            // Every data entry goes into the Bundle, including keys the switch ignores, so the
            // activity receives the whole payload as string extras.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                bundle.putString(key, value);

                switch (key) {
                    case "screen":
                        screenName = value;
                        break;
                    case "message":
                        messageText = value;
                        break;
                    case "imageUrl":
                        imageUrl = value;
                        break;
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.logVerbose(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // This runs even when the data payload is empty or only a notification payload arrived,
        // which gives a notification with empty text.
        showNotification(messageText, bundle);
    }

    /**
     * Returns the image at its original size by blocking on Glide's future. If the load is
     * interrupted or fails, the bundled carousal drawable is returned instead, so the caller still
     * gets a bitmap in those cases.
     */
    public Bitmap loadBitmap(String URL) {
        Bitmap bitmap = null;
        try {
            // Loads the image synchronously at its original size
            bitmap = Glide.with(MyFirebaseMessagingService.this).load(URL).asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();

        } catch (InterruptedException | ExecutionException e) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.carousal);
            e.printStackTrace();
        }
        return bitmap;

    }

}
