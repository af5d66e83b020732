/*
 * Tests three Utils helpers: dpToPx under a fixed screen density, showToast called off the main
 * thread, and bundleToClass filling a client object from Bundle keys.
 */
package com.minedor.mobilesalescompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    @Config(qualifiers = "440dpi")
    public void dpToPxRoundsDpTimesDensity() {
        // 440dpi is a density of 440 / 160 = 2.75, so 10 dp is 27.5 px, which rounds to 28.
        assertEquals(28, Utils.dpToPx(RuntimeEnvironment.getApplication(), 10));
    }

    @Test
    public void showToastFromAnotherThreadShowsFullWidthToast() throws InterruptedException {
        Thread thread = new Thread(() -> Utils.showToast(RuntimeEnvironment.getApplication(), "Name", "Address"));
        thread.start();
        // join ensures showToast has returned, and idling then runs the toast work it handed to
        // the main looper.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Name", ((TextView) toast.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Address", ((TextView) toast.getView().findViewById(R.id.description)).getText().toString());
        // FILL_HORIZONTAL makes the toast span the screen width.
        assertEquals(Gravity.FILL_HORIZONTAL, toast.getGravity());
    }

    @Test
    public void bundleToClassFillsPublicFieldsByName() {
        Bundle bundle = new Bundle();
        bundle.putString("N_NAME", "Green Grocer");
        bundle.putDouble("N_LAT", 51.5);
        bundle.putBoolean("N_APPROVED", true);

        // Each Bundle key that names a public field sets that field, and the double and boolean
        // values keep their types.
        Utils.T_CLIENT client = (Utils.T_CLIENT) Utils.bundleToClass(Utils.T_CLIENT.class, bundle);

        assertEquals("Green Grocer", client.N_NAME);
        assertEquals(51.5, client.N_LAT, 0);
        assertTrue(client.N_APPROVED);
        // The bundle has no N_PRIORITY key, so that field keeps its default of null.
        assertNull(client.N_PRIORITY);
        // A null bundle gives null, and so does Integer as the target class.
        assertNull(Utils.bundleToClass(Utils.T_CLIENT.class, null));
        assertNull(Utils.bundleToClass(Integer.class, bundle));
    }
}
