/*
 * Follows a lamp from the device list to its own screen. The lamp is saved with its key in Base64,
 * and the list waits for its tile to show it in range. The intent started by the tap opens
 * LampActivity. The switch is then pressed on and off while the lamp's own on flag, the toast and
 * the switch image are checked.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.image;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.tile;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.toast;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.util.Base64;
import android.view.View;

import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.Screens;
import com.lannomex.standin.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LampActivityTest {

    @Rule
    public final ExternalResource phone = Screens.rule();

    @Test
    public void theLampScreenLogsInShowsTheStateAndTurnsTheLampOnAndOff() throws Exception {
        // The stored password is the lamp's key as unwrapped Base64, and the username is
        // Start.LAMP_ID.
        Screens.saveDevice("lamp", "Desk lamp", Start.LAMP_MAC, Start.LAMP_ID, Base64.encodeToString(Start.lamp.key, Base64.NO_WRAP));
        NewMainActivity devices = Screens.open(NewMainActivity.class, null);
        View grid = devices.findViewById(R.id.gridviewdevice);
        waitFor("lamp in range", () -> image(tile(grid, "Desk lamp").findViewById(R.id.icon)) == R.drawable.lamp_find256);

        tile(grid, "Desk lamp").performClick();
        // The lamp screen is opened from the intent the device list started when the tile was
        // clicked, so its extras are the ones the app sends.
        LampActivity lamp = Screens.open(LampActivity.class, Start.started(devices, LampActivity.class));
        View onOff = lamp.findViewById(R.id.btnswitchonoff);
        waitFor("lamp state", () -> onOff.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.tv_switch_off, image(onOff));
        assertEquals(View.GONE, lamp.findViewById(R.id.avlblestate).getVisibility());

        onOff.performClick();
        waitFor("lamp on", () -> Start.lamp.on && "Turned on".equals(toast()));
        assertEquals(R.drawable.tv_switch_on, image(onOff));
        onOff.performClick();
        waitFor("lamp off", () -> !Start.lamp.on && "Turned off".equals(toast()));
        assertEquals(R.drawable.tv_switch_off, image(onOff));
    }
}
