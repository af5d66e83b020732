/*
 * Creates one notification channel when the process starts, on Android 8.0 and later. The channel
 * has maximum importance, vibration and lights, and no sound. The receiver's notifications name
 * this channel by its id, so they take these settings.
 */
package com.minedor.mobilesalescompanion;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class App extends Application {

    /**
     * The receiver passes this id to setChannelId, so it must stay identical to the id of the
     * channel created here.
     */
    public static final String NOTIFICATION_CHANNEL_IMPORTANT_ID = "mobilesales_notification_important_max_no_sound";

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels exist only from API 26; on older versions each notification carries its own
        // priority and defaults instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel androidChannel = new NotificationChannel(NOTIFICATION_CHANNEL_IMPORTANT_ID, "Caller companion",
                NotificationManager.IMPORTANCE_MAX);

        androidChannel.enableVibration(true);

        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);

        // Passing null for the sound keeps the channel silent even at maximum importance.
        androidChannel.setSound(null, null);

        // This runs on every start; a repeated call with an existing id keeps the existing channel
        // rather than failing.
        notificationManager.createNotificationChannel(androidChannel);
    }
}
