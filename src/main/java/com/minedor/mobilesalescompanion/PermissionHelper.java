/*
 * Requests runtime permissions and reports the outcome to a one-method callback as
 * PERMISSION_GRANTED or PERMISSION_DENIED. The static entry points first check every permission;
 * if all are held, the callback runs at once. Otherwise a headless framework fragment carrying the
 * list and the callback is added to the activity. That fragment issues the request in onCreate and
 * removes itself when the result arrives. One overload first shows a dialog: its positive button
 * starts the check, and its Cancel button reports denial.
 */
package com.minedor.mobilesalescompanion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class PermissionHelper extends Fragment {

    @FunctionalInterface
    public interface Callback {
        void completion(int state);
    }

    /**
     * The callback only ever receives one of these two values.
     */
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = -1;

    /**
     * Sent with the request and compared in onRequestPermissionsResult, so results for other codes
     * never reach the callback.
     */
    private static final int REQ_PERMISSION = 0x0100;

    public static void checkPermission(final Activity activity, final String permission, final Callback callback) {
        checkPermission(activity, new String[]{permission}, callback);
    }

    public static void checkPermission(final Activity activity, final String[] permission, final Callback callback) {
        checkPermission(activity, Arrays.asList(permission), callback);
    }

    /**
     * The description becomes the label of the positive button; no title or message is set on the
     * dialog.
     */
    public static void checkPermission(final Activity activity, final String description, final String permission, final Callback callback) {
        new AlertDialog.Builder(activity)
                .setPositiveButton(description, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermission(activity, permission, callback);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.completion(PERMISSION_DENIED);
                    }
                })
                .show();
    }

    /**
     * True only when every listed permission is granted.
     */
    public static boolean permissionGranted(Context context, String[] permission) {
        return checkSelfPermission(context, Arrays.asList(permission));
    }

    public static boolean permissionGranted(Context context, String permission) {
        return permissionGranted(context, new String[]{permission});
    }

    @SuppressWarnings("deprecation")
    public static void checkPermission(Activity activity, List<String> permissions, Callback callback) {
        if (checkSelfPermission(activity, permissions)) {
            callback.completion(PERMISSION_GRANTED);
            return;
        }
        // The list and callback are plain fields set before the commit, so onCreate finds them.
        // The commit is asynchronous, so the request happens after this method has returned.
        PermissionHelper helper = new PermissionHelper();
        helper.mPermissions = permissions;
        helper.mCallback = callback;
        activity.getFragmentManager().beginTransaction()
                .add(helper, "permissionHelper")
                .commit();
    }

    private Callback mCallback;
    private List<String> mPermissions;

    /**
     * Starts from true and stops at the first permission that is not granted, so an empty list
     * counts as granted.
     */
    private static boolean checkSelfPermission(Context context, List<String> permissions) {
        boolean isEnabled = true;
        for (String p : permissions) {
            isEnabled = PermissionChecker.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
            if (!isEnabled)
                break;
        }
        return isEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 23 the fragment makes the request itself so the result comes back to this
        // fragment. Before that, permissions are granted at install, so checkPermission normally
        // returns before this point. A fragment that the system rebuilt after a rotation has no
        // permissions: its request is still pending and the result comes back to it.
        if (mPermissions == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // toArray allocates a new array whenever the list holds more than one entry; a
            // two-permission list gives a two-element array.
            requestPermissions(mPermissions.toArray(new String[1]), REQ_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(getActivity(), mPermissions.toArray(new String[1]), REQ_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The fragment removes itself before reporting, so the next checkPermission adds a fresh
        // helper.
        FragmentManager fragmentManager = getActivity().getFragmentManager();

        if (fragmentManager != null) {
            fragmentManager.beginTransaction().remove(this).commit();
        }
        // Results with any other request code, or for a rebuilt fragment, which has no callback,
        // still remove the fragment but never reach a callback.
        if (requestCode == REQ_PERMISSION && mCallback != null) {
            // Every result must be granted; the first result that is not reports PERMISSION_DENIED
            // and returns, so the callback runs once.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    mCallback.completion(PERMISSION_DENIED);
                    return;
                }
            }
            mCallback.completion(PERMISSION_GRANTED);
        }
    }
}
