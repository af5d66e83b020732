/*
 * Checks MainActivity and the app's start-up under Robolectric. The observable state is the
 * screen's status text, its color and the Turn on button. Each test builds a fresh activity. Tests
 * that need the sales app call Start.installSalesApp first, since without it the screen shows only
 * the not-installed warning. Permission answers go through Start.answerPermissionRequest, which
 * replies to the request intent the activity started, so a click has to come before it.
 */
package com.minedor.mobilesalescompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appCreatesSilentMaxImportanceChannel() {
        // No activity is built here, so the channel has to exist already once the application has
        // started.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(App.NOTIFICATION_CHANNEL_IMPORTANT_ID);
        assertEquals("Caller companion", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.getImportance());
        // A null sound means the channel makes no sound even at maximum importance.
        assertNull(channel.getSound());
    }

    @Test
    public void salesAppMissingShowsWarningWithoutButton() {
        // Start.installSalesApp is not called, so com.minedor.mobilesales is absent from the
        // package manager.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.on_text);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_view)).getText().toString());
        assertEquals(activity.getString(R.string.not_installed), status.getText().toString());
        // Colors are compared as the ARGB ints that getCurrentTextColor returns, so the value set
        // on the view must match exactly.
        assertEquals(0xffd84315, status.getCurrentTextColor());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.turn_on_button).getVisibility());
    }

    @Test
    public void turnOnAsksForPhonePermissionsAndShowsOnWhenGranted() {
        Start.installSalesApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the sales app present but no permissions held, the status stays hidden and the
        // button is offered instead.
        assertEquals(View.GONE, activity.findViewById(R.id.on_text).getVisibility());

        activity.findViewById(R.id.turn_on_button).performClick();
        // Idling lets the permission request posted by the click reach the queue of started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking rather than getting leaves the request queued, because answerPermissionRequest
        // below consumes it. The names must come in this order: READ_CALL_LOG, then
        // READ_PHONE_STATE.
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).peekNextStartedActivityForResult().intent
                        .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        Start.answerPermissionRequest(activity, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);

        TextView status = activity.findViewById(R.id.on_text);
        assertEquals(activity.getString(R.string.on), status.getText().toString());
        assertEquals(0xff66bb6a, status.getCurrentTextColor());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.turn_on_button).getVisibility());
    }

    @Test
    public void deniedPermissionLeavesButton() {
        Start.installSalesApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.turn_on_button).performClick();
        // No names are passed, so every requested permission is answered as denied.
        Start.answerPermissionRequest(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.turn_on_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.on_text).getVisibility());
    }

    @Test
    public void permissionRequestSurvivesRotation() {
        Start.installSalesApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.turn_on_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The system's permission dialog covers the screen while it rotates.
        controller.pause().recreate().pause();
        Start.answerPermissionRequest(controller.get(), Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        controller.resume();

        // After resume, the helper fragment must have removed itself even though the activity was
        // recreated while the request was pending.
        assertNull(controller.get().getFragmentManager().findFragmentByTag("permissionHelper"));

        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.on_text).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.turn_on_button).getVisibility());
    }
}
