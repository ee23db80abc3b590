package com.lannomex.bluetooth.anlockbluenewface;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.newversion.NewMainActivity;
import com.lannomex.standin.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {

    private static int icon(android.view.View tile) {
        return shadowOf(tile.findViewById(R.id.icon).getBackground()).getCreatedFromResId();
    }

    @Before
    public void setUp() throws Exception {
        Screens.phone();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
    }

    @Test
    public void startAsksAndOpensTheDeviceListWhereSavedDevicesInRangeLightUp() throws Exception {
        Screens.saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        Screens.saveDevice("lamp", "Desk lamp", "C0:00:00:00:00:09", Start.LAMP_ID, "ESIzRFVmd4g=");

        SplashscreenActivity splash = Start.splash(true);
        assertEquals("Version:1.0", ((TextView) splash.findViewById(R.id.txtversion)).getText().toString());
        NewMainActivity main = Screens.open(Start.deviceList(splash));

        assertTrue(splash.isFinishing());
        android.view.View grid = main.findViewById(R.id.gridviewdevice);
        assertEquals(R.drawable.homlock_find256, icon(tile(grid, "Front door")));
        assertEquals(R.drawable.lamp_nofind256, icon(tile(grid, "Desk lamp")));
    }

    @Test
    public void aDeniedPermissionClosesTheSplash() {
        SplashscreenActivity splash = Start.splash(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertNull(Start.started(splash, NewMainActivity.class));
    }
}
