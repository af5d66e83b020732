/*
 * Drives the phone-state receiver with broadcasts from Start.sendPhoneState and checks the toast,
 * the delayed call notification and the rows inserted into CompanionProvider. A ringing call from
 * a number the provider knows shows a toast at once and a notification one second later. Going
 * off-hook or idle then cancels the notification and stores one row. States from consecutive
 * broadcasts are read together to tell answered, missed and outgoing calls apart.
 */
package com.minedor.mobilesalescompanion;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.contentprovider.CompanionProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {
    /**
     * The provider matches on digits only, so the punctuation here is ignored and the number is
     * stored as 15550102000.
     */
    private static final String CLIENT_NUMBER = "+1 (555) 010-2000";
    /**
     * The provider is built per test instance, so rows starts empty in each test.
     */
    private final CompanionProvider provider = Start.registerProvider();

    @After
    public void endCall() {
        // Sending IDLE after every test ends the receiver's call tracking at idle, whatever state
        // a test stopped in.
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_IDLE);
    }

    @Test
    public void ringingClientShowsToastThenNotification() {
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_RINGING);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Green Grocer Ltd", ((TextView) toast.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("12 Market Street, Springfield",
                ((TextView) toast.getView().findViewById(R.id.description)).getText().toString());
        // At 999 ms the notification must not be posted yet; one more millisecond reaches the
        // one-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(Start.callNotification());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Notification notification = Start.callNotification();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mobile_sales),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Green Grocer Ltd\n12 Market Street, Springfield",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_empty, notification.getSmallIcon().getResId());
        assertEquals(App.NOTIFICATION_CHANNEL_IMPORTANT_ID, notification.getChannelId());
    }

    @Test
    public void answeredCallIsRecordedAsIncomingAndNotificationCancelled() {
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_RINGING);
        // Lets the delayed notification post, so the off-hook broadcast has something to cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_OFFHOOK);

        assertNull(Start.callNotification());
        assertEquals(1, provider.rows.size());
        ContentValues row = provider.rows.get(0);
        // The number is stored as the digits of CLIENT_NUMBER, and c1 is the client id expected
        // for the provider's record with that number.
        assertEquals("15550102000", row.getAsString("N_PHONE_NUMBER"));
        assertEquals("c1", row.getAsString("N_CLIENT_ID"));
        assertTrue(row.getAsBoolean("N_INCOMING"));
        assertFalse(row.getAsBoolean("N_MISSED"));
        assertFalse(row.getAsBoolean("N_VIEWED"));
        // N_ID and N_DATE are generated values, so only their presence is checked.
        assertTrue(row.containsKey("N_ID") && row.containsKey("N_DATE"));
    }

    @Test
    public void missedCallIsRecordedAndNextOutgoingCallIsNotIncoming() {
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ringing straight to idle, with no off-hook in between, is the missed-call case.
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_IDLE);

        assertNull(Start.callNotification());
        assertEquals(1, provider.rows.size());
        assertTrue(provider.rows.get(0).getAsBoolean("N_INCOMING"));
        assertTrue(provider.rows.get(0).getAsBoolean("N_MISSED"));

        // With no ringing before it, off-hook counts as an outgoing call, so neither flag is set.
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_OFFHOOK);
        assertEquals(2, provider.rows.size());
        assertFalse(provider.rows.get(1).getAsBoolean("N_INCOMING"));
        assertFalse(provider.rows.get(1).getAsBoolean("N_MISSED"));
    }

    @Test
    public void unknownOrBlankNumberOrNoStateChangesNothing() {
        // Sends, in turn, a number with no matching client, a blank number that reduces to no
        // digits, and a broadcast with no state extra.
        Start.sendPhoneState("555 999 9999", EXTRA_STATE_RINGING);
        Start.sendPhoneState("", EXTRA_STATE_RINGING);
        Start.sendPhoneState(CLIENT_NUMBER, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Start.sendPhoneState(CLIENT_NUMBER, EXTRA_STATE_IDLE);

        assertNull(ShadowToast.getLatestToast());
        assertNull(Start.callNotification());
        // None of the three broadcasts stored a row, and the final IDLE found no call to end.
        assertEquals(0, provider.rows.size());
    }
}
