/*
 * Robolectric tests for logging in on the lock screen and using its menu. They cover a saved login
 * picked in the device grid, the login dialog filled in by hand, and a saved login passed in the
 * Intent. Admin logins show 8 menu tiles and user logins show 5. Each test waits with waitFor on
 * GlobalData.loginState or a toast, because replies arrive after the click.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.dialog;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.image;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.ok;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.tile;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.toast;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.lannomex.bluetooth.anlockbluenewface.appwidget.WidgetDBManager;
import com.lannomex.bluetooth.anlockbluenewface.newversion.NewMainActivity;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.standin.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final ExternalResource phone = Screens.rule();

    private static MainActivity lockScreen(Intent intent) {
        return Screens.open(MainActivity.class, intent);
    }

    private static int menuTiles(MainActivity main) {
        return ((GridView) main.findViewById(R.id.gridmenu)).getAdapter().getCount();
    }

    private static void login(boolean admin, String name, String password) {
        // The dialog must be shown and must contain the password field, so another dialog on
        // screen is not mistaken for the login.
        waitFor("login dialog", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.editLoginPass) != null);
        Dialog login = dialog();
        ((CheckBox) login.findViewById(R.id.checkAdmin)).setChecked(admin);
        ((EditText) login.findViewById(R.id.editLoginName)).setText(name);
        ((EditText) login.findViewById(R.id.editLoginPass)).setText(password);
        // Pressing ok submits the login, and the caller checks the result.
        ok(login);
    }

    @Test
    public void aSavedLockOpensAndLogsInWithItsSavedPasswordShowingTheMenuOfTheRole() throws Exception {
        // Two saved logins for the same lock address, one admin and one user, appear as two tiles.
        Screens.saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        Screens.saveDevice("lock", "Alice's door", Start.LOCK_MAC, "alice", "135790");
        NewMainActivity devices = Screens.open(NewMainActivity.class, null);
        GridView grid = (GridView) devices.findViewById(R.id.gridviewdevice);
        // Waits for the found icon so that the click happens with the lock in range.
        waitFor("lock in range", () -> image(tile(grid, "Front door").findViewById(R.id.icon)) == R.drawable.homlock_find256);

        tile(grid, "Front door").performClick();
        // Start.started returns the Intent the device grid launched, so the lock screen opens
        // exactly as the tap requested.
        MainActivity admin = lockScreen(Start.started(devices, MainActivity.class));
        waitFor("admin login", () -> GlobalData.loginState);
        assertEquals("Front door", admin.txtDeviceName.getText().toString());
        assertEquals(8, menuTiles(admin));
        admin.onBackPressed();
        // Back on the menu page ends the activity, unlike back from a page, which returns to the
        // menu.
        assertTrue(admin.isFinishing());

        tile(grid, "Alice's door").performClick();
        MainActivity alice = lockScreen(Start.started(devices, MainActivity.class));
        waitFor("user login", () -> GlobalData.loginState);
        assertEquals("alice", GlobalData.loginuser);
        assertEquals(5, menuTiles(alice));
    }

    @Test
    public void logInByHandAsAdminAndAsUserAfterAWrongPassword() throws Exception {
        // opened with no saved login (the widget's way): it connects to the last lock it knew
        RuntimeEnvironment.getApplication().getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE).edit()
                .putString("DEVICEADDRESS", Start.LOCK_MAC).commit();
        // The Intent carries no saved login, so tapping a tile brings up the login dialog.
        MainActivity main = lockScreen(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        GridView menu = (GridView) main.findViewById(R.id.gridmenu);

        tile(menu, "Open door").performClick();
        // An empty name with the admin box checked is an admin login, and 999999 is a wrong
        // password.
        login(true, "", "999999");
        waitFor("refusal", () -> "Wrong user name or password".equals(toast()));
        assertFalse(GlobalData.loginState);

        tile(menu, "Open door").performClick();
        login(true, "", "123456");
        waitFor("admin login", () -> GlobalData.loginState);
        assertEquals(8, menuTiles(main));

        // Disconnecting first means the next tap starts a new connection and login.
        main.btnConnect.performClick();
        waitFor("disconnection", () -> GlobalData.mState == MainActivity.UART_PROFILE_DISCONNECTED);
        tile(menu, "Open door").performClick();
        // alice's time limit (a date range) has ended: the lock refuses her with its reason
        Start.lock.limits[0][0] = 1;
        Start.lock.limits[0][1] = (byte) 0x80;
        login(false, "alice", "135790");
        waitFor("refusal", () -> "The user has expired".equals(toast()));
        // A fresh 14-byte entry replaces the ended limit, after which the same credentials are
        // accepted.
        Start.lock.limits[0] = new byte[14];
        tile(menu, "Open door").performClick();
        login(false, "alice", "135790");
        waitFor("user login", () -> GlobalData.loginState);
        assertEquals(5, menuTiles(main));
        SaveUserData saved = new DBManager(main).querymac(Start.LOCK_MAC, "alice");
        // The password is saved encrypted and decodes back to what was typed.
        assertEquals("135790", SecurityEncode.decoderByDES(saved.getPassword(), "LANNOMEX"));
        assertEquals("HomeLock", saved.getDevicename());
        // The user login also reaches the widget list, at index 1.
        assertEquals("alice", new WidgetDBManager(main).query().get(1).getUsername());
    }

    @Test
    public void openTheDoorFromTheMenu() throws Exception {
        SaveUserData saved = Screens.saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        // The saved login passed as the saveuser extra logs in without a dialog.
        MainActivity main = lockScreen(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("saveuser", saved));
        waitFor("login", () -> GlobalData.loginState);

        View menu = main.findViewById(R.id.gridmenu);
        tile(menu, "Open door").performClick();
        Start.run(100);
        // The door page replaces the menu grid, which is hidden.
        assertEquals(View.GONE, menu.getVisibility());
        main.findViewById(R.id.btnOpenDoor).performClick();
        // Exactly one opening must reach the lock.
        waitFor("door opened", () -> Start.lock.openings == 1);
        waitFor("message", () -> "The door is open".equals(toast()));

        main.onBackPressed();
        Start.run(100);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Back from a page returns to the menu instead of finishing, unlike back on the menu
        // itself.
        assertFalse(main.isFinishing());
    }
}
