/*
 * Exercises PermissionHelper.checkPermission in its list, array, single-name and described forms,
 * and collects each callback code in results. A request adds a fragment tagged permissionHelper,
 * which the tests look up before and after Start.answerPermissionRequest replies. By the time the
 * answer has been handled, the callback has fired and that fragment is gone. Permissions already
 * held skip the fragment and answer at once.
 */
package com.minedor.mobilesalescompanion;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and an empty
     * results list.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<Integer> results = new ArrayList<>();

    @Test
    public void asksThroughFragmentReportsGrantedAndRemovesItself() {
        PermissionHelper.checkPermission(activity, Arrays.asList(READ_CALL_LOG, READ_PHONE_STATE), results::add);
        // The fragment is added through a transaction that only runs when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("permissionHelper"));

        Start.answerPermissionRequest(activity, READ_CALL_LOG, READ_PHONE_STATE);

        assertEquals(Arrays.asList(PermissionHelper.PERMISSION_GRANTED), results);
        assertNull(activity.getFragmentManager().findFragmentByTag("permissionHelper"));
    }

    @Test
    public void oneDenialReportsDenied() {
        PermissionHelper.checkPermission(activity, new String[]{READ_CALL_LOG, READ_PHONE_STATE}, results::add);
        // Only READ_CALL_LOG is granted, so READ_PHONE_STATE is answered as denied, and that alone
        // makes the whole request denied.
        Start.answerPermissionRequest(activity, READ_CALL_LOG);

        assertEquals(Arrays.asList(PermissionHelper.PERMISSION_DENIED), results);
    }

    @Test
    public void alreadyGrantedAnswersAtOnceWithoutFragment() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        PermissionHelper.checkPermission(activity, READ_PHONE_STATE, results::add);

        // This is checked before the looper idles, so the callback must have run inside
        // checkPermission itself.
        assertEquals(Arrays.asList(PermissionHelper.PERMISSION_GRANTED), results);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("permissionHelper"));
        // Null means no permission request intent was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void descriptionDialogAsksOnPositiveAndDeniesOnCancel() {
        PermissionHelper.checkPermission(activity, "Allow calls", READ_PHONE_STATE, results::add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The description text becomes the dialog's positive button label.
        assertEquals("Allow calls", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // The first request is never answered, so results is still empty and the cancel below adds
        // its only entry.
        PermissionHelper.checkPermission(activity, "Allow calls", READ_PHONE_STATE, results::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(PermissionHelper.PERMISSION_DENIED), results);
    }

    @Test
    public void permissionGrantedOnlyWhenAllAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        assertTrue(PermissionHelper.permissionGranted(activity, READ_PHONE_STATE));
        // READ_CALL_LOG is not granted, so the pair fails even though READ_PHONE_STATE alone
        // passes.
        assertFalse(PermissionHelper.permissionGranted(activity, new String[]{READ_PHONE_STATE, READ_CALL_LOG}));
    }
}
