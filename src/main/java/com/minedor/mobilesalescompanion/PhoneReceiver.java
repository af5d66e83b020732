/*
 * Handles phone-state broadcasts for numbers that a content provider resolves to a client. Ringing
 * shows a toast with the client's name and address and posts a notification one second later.
 * Going off-hook logs the call and clears the notification. Returning to idle logs a missed call
 * if the phone rang without being answered, clears the notification and resets the state. Two
 * static flags carry the call state across broadcasts, since each broadcast may reach a new
 * receiver instance. A static main-thread handler holds the delayed notification so a later
 * broadcast can cancel it.
 */
package com.minedor.mobilesalescompanion;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class PhoneReceiver extends BroadcastReceiver {
    /**
     * Used both for the client lookup, with the number as the selection, and for inserting call
     * rows.
     */
    private static final Uri PROVIDER_URI = Uri.parse("content://com.minedor.contentprovider.CompanionProvider/clients");
    private final int NOTIFICATION_ID = 4097;

    private static boolean isHaveRinging = false; // set to TRUE when ExtraState == RINGING
    private static boolean isCallReceived = false; // set to TRUE when ExtraState == OFFHOOK
    private static final Handler sHandler = new Handler(Looper.getMainLooper()); // posts the delayed notification
    private Utils.T_CLIENT mClient; // client found for the incoming number
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {

            // Without the needed permissions the number extra is absent, so such broadcasts stop
            // here.
            String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (TextUtils.isEmpty(incomingNumber)) {
                return;
            }

            String stateString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (stateString == null) {
                return;
            }

            // The provider is queried on every state change; an unknown number returns before any
            // flag changes, so its calls are never logged.
            mClient = getClient(incomingNumber);
            if (mClient == null) {
                return;
            }

            if (stateString.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // STATE_RINGING
                isHaveRinging = true;

                Utils.showToast(mContext, mClient.N_NAME, mClient.N_ADDRESS);

                // post the notification one second after the toast
                sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads mClient from this receiver instance, which holds the
                        // client found for the ringing broadcast.
                        sendNotification(mClient.N_NAME + "\n" + mClient.N_ADDRESS);
                    }
                }, 1000);
            }
            else if (stateString.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // STATE_OFFHOOK
                isCallReceived = true;

                // The call counts as incoming only if a ringing state was seen earlier; an
                // off-hook without ringing is logged as not incoming. Missed is always false here.
                insertPhoneCall(isHaveRinging, false, incomingNumber);

                removeNotification();
            }
            else if (stateString.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // STATE_IDLE

                if (isHaveRinging && !isCallReceived) {
                    //In this case, the incoming call was not picked-up.
                    insertPhoneCall(true, true, incomingNumber);
                }

                removeNotification();

                // Resetting both flags at idle starts the next call clean; without this, a later
                // call that never rang would be logged as incoming.
                isHaveRinging = false;
                isCallReceived = false;
            }
        }
    }

    /**
     * Writes one row per call: a fresh random UUID as id, the number reduced to digits, the
     * current time in epoch milliseconds, and the id from mClient, which must already be set. For
     * example, "+1 (555) 010-2030" becomes "15550102030".
     */
    private void insertPhoneCall(boolean isIncoming, boolean isMissed, String number) {

        ContentValues values = new ContentValues();
        values.put("N_ID",UUID.randomUUID().toString());
        values.put("N_PHONE_NUMBER", number.replaceAll("\\D+","")); // get digit only
        values.put("N_DATE", System.currentTimeMillis());
        values.put("N_INCOMING", isIncoming);
        values.put("N_CLIENT_ID",mClient.N_ID);
        values.put("N_MISSED", isMissed);
        values.put("N_VIEWED", false);

        mContext.getContentResolver().insert(PROVIDER_URI, values);
    }

    /**
     * The raw number is passed as the selection, and the client is read from the cursor's extras
     * bundle, not from its rows. A null cursor or null extras yields null, and the cursor is
     * closed after reading.
     */
    private Utils.T_CLIENT getClient(String number) {
        Cursor cursor = mContext.getContentResolver().query(PROVIDER_URI, null, number, null, null);
        if (cursor != null) {
            Utils.T_CLIENT client = (Utils.T_CLIENT) Utils.bundleToClass(Utils.T_CLIENT.class, cursor.getExtras());
            cursor.close();
            return client;
        }
        else
            return null;
    }

    private void sendNotification(final String message) {
        // PRIORITY_MAX and setDefaults(0) govern versions without channels; on API 26 and later
        // the channel's settings take their place.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_empty)
                .setDefaults(0) //clear default sound|vibrate|lights
                .setContentTitle(mContext.getString(R.string.mobile_sales))
                .setContentText(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup(mContext.getString(R.string.app_name));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_ALARM);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(App.NOTIFICATION_CHANNEL_IMPORTANT_ID);
        }

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes each new notification replace the previous one and lets
        // removeNotification cancel it by the same id.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void removeNotification() {
        // A call answered or ended within the second must not post the notification afterwards.
        sHandler.removeCallbacksAndMessages(null);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
