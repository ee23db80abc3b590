/*
 * Checks the app's start screen under Robolectric. With the permission granted, it shows the
 * version and starts the device list, which the test opens from the intent the splash sent. With
 * the permission refused, it only finishes. The first test saves a lock and a lamp beforehand, so
 * the list has two tiles, and then waits for the lock's tile to switch to its in-range icon.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.image;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.tile;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.newversion.NewMainActivity;
import com.lannomex.standin.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {

    @Rule
    public final ExternalResource phone = Screens.rule();

    @Test
    public void startAsksAndOpensTheDeviceListWhereSavedDevicesInRangeLightUp() throws Exception {
        Screens.saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        // The lamp is saved under an address other than Start.LAMP_MAC, so its tile is expected to
        // keep the out-of-range icon to the end.
        Screens.saveDevice("lamp", "Desk lamp", "C0:00:00:00:00:09", Start.LAMP_ID, "ESIzRFVmd4g=");

        SplashscreenActivity splash = Start.splash(true);
        assertEquals("Version:1.0", ((TextView) splash.findViewById(R.id.txtversion)).getText().toString());
        NewMainActivity main = Screens.open(Start.deviceList(splash));

        assertTrue(splash.isFinishing());
        View grid = main.findViewById(R.id.gridviewdevice);
        waitFor("lock in range", () -> image(tile(grid, "Front door").findViewById(R.id.icon)) == R.drawable.homlock_find256);
        assertEquals(R.drawable.lamp_nofind256, image(tile(grid, "Desk lamp").findViewById(R.id.icon)));
    }

    @Test
    public void aDeniedPermissionClosesTheSplash() {
        SplashscreenActivity splash = Start.splash(false);
        // Runs ten seconds of main-looper time, so any delayed step of the splash has happened
        // before the checks.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertNull(Start.started(splash, NewMainActivity.class));
    }
}
