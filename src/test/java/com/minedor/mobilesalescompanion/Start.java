/*
 * The start: Robolectric, the host here, creates App from the manifest and launches MainActivity
 * as a phone does, with the sales app com.minedor.mobilesales installed and the stand-in of its
 * provider (stubs/) registered. It prints the screen, presses Turn on when it shows, grants the
 * permissions as a user would and prints the screen again; given -Dnumber and -Dstates, it then
 * replays that call as the telephony system does. See README.md for the command.
 */
package com.minedor.mobilesalescompanion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.contentprovider.CompanionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * Runs as a JUnit test so that Robolectric starts the app; its static helpers are shared by the
 * other test classes in this package.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * callNotification looks up the posted notification under this id, so it must match the id the
     * app posts its call notification with.
     */
    static final int NOTIFICATION_ID = 4097;

    static void installSalesApp() {
        // Only packageName is set; having a package installed under that name is enough to change
        // what MainActivity shows.
        PackageInfo sales = new PackageInfo();
        sales.packageName = "com.minedor.mobilesales";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sales);
    }

    static CompanionProvider registerProvider() {
        // Registers the provider under this authority, so content queries and inserts for it reach
        // the returned instance, whose rows field the tests read.
        return Robolectric.buildContentProvider(CompanionProvider.class)
                .create("com.minedor.contentprovider.CompanionProvider").get();
    }

    /** Answers the activity's pending permission request as a user who grants these and denies the rest. */
    static void answerPermissionRequest(Activity activity, String... granted) {
        // Idles first, so a request posted by a click or a fragment transaction has been started
        // before it is read. getNextStartedActivityForResult then removes it from the queue, and
        // the .intent access throws if no request was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name is answered in the request's own order. For example, names {READ_CALL_LOG,
            // READ_PHONE_STATE} with granted {READ_CALL_LOG} give {GRANTED, DENIED}.
            results[i] = Arrays.asList(granted).contains(names[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Also grants the permissions in the shadow application, so later permission checks agree
        // with the answer.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        // Delivered as the activity result for the request intent, which the activity then
        // dispatches to whatever made the request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs any work the result posts, such as removing the helper fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a phone-state broadcast as the telephony system does and runs the main looper. */
    static void sendPhoneState(String number, String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // A null state leaves out EXTRA_STATE entirely, which the tests use for a broadcast with
        // no state.
        if (state != null) {
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling makes the receivers run before this returns; delayed work such as the
        // notification still needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification callNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under NOTIFICATION_ID, which the tests read as no
        // notification or a cancelled one.
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    @Test
    public void start() {
        installSalesApp();
        CompanionProvider provider = registerProvider();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printScreen(activity);
        View turnOn = activity.findViewById(R.id.turn_on_button);
        // In the tests, the button only shows when the sales app is installed and the permissions
        // are not yet held.
        if (turnOn.getVisibility() == View.VISIBLE) {
            System.out.println("Pressing Turn on; the user grants the permissions.");
            turnOn.performClick();
            answerPermissionRequest(activity, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
            printScreen(activity);
        }

        // Without -Dnumber the run ends after printing the screen.
        String number = System.getProperty("number");
        if (number == null) {
            return;
        }
        // Each state goes into the broadcast as given, so the values must be TelephonyManager's
        // state strings, such as RINGING, OFFHOOK or IDLE; the default replays a missed call.
        for (String state : System.getProperty("states", "RINGING,IDLE").split(",")) {
            System.out.println("Phone state " + state + ", number " + number);
            sendPhoneState(number, state);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Toast toast = ShadowToast.getLatestToast();
                // No toast is recorded when the number has no matching client.
                if (toast != null) {
                    System.out.println("  toast: " + text(toast.getView(), R.id.title)
                            + " / " + text(toast.getView(), R.id.description));
                }
                // Waits out the one-second delay so the notification can be printed for this
                // state.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            Notification notification = callNotification();
            if (notification != null) {
                System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("\n", " | "));
            }
        }
        // Lists every row inserted during the replay, whether from answered, missed or outgoing
        // calls.
        System.out.println("Rows stored by the sales app's provider: " + provider.rows.size());
        for (ContentValues row : provider.rows) {
            System.out.println("  " + row);
        }
    }

    private static void printScreen(Activity activity) {
        TextView status = activity.findViewById(R.id.on_text);
        // The status color is printed as eight hex digits; for example, 0xff66bb6a prints as
        // #ff66bb6a.
        System.out.println("Screen: version " + text(activity.getWindow().getDecorView(), R.id.version_view)
                + "; status " + (status.getVisibility() == View.VISIBLE
                        ? "\"" + status.getText() + "\" in " + String.format("#%08x", status.getCurrentTextColor())
                        : "hidden")
                + "; Turn on button " + (activity.findViewById(R.id.turn_on_button).getVisibility() == View.VISIBLE
                        ? "shows" : "hidden"));
    }

    private static CharSequence text(View root, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText();
    }
}
