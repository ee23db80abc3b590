/*
 * Robolectric tests that open the lock screen, go to one of its pages, and check both what the
 * page shows and what the lock state in Start.lock holds afterwards. Each test seeds Start.lock or
 * the shared preferences first, then opens the screen with Screens.lockScreen and a menu tile.
 * Replies arrive after the click, so checks poll with waitFor instead of asserting at once, and
 * fixed pauses go through Start.run. The helpers view and text read from the field main, which
 * each test sets before using them.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.dialog;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.find;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.input;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.ok;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.toast;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.appwidget.WidgetDBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.standin.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The lock screen's other screens: open passwords, log, other user, lock info and its Taobao authorisation, settings, test screen, blank tile. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    private MainActivity main;

    @Rule
    public final ExternalResource phone = Screens.rule();

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The app reads the same file name, so values committed here before a screen opens, or between
     * clicks, are what the app sees.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
    }

    @Test
    public void theTenOpenPasswordsLoadAndOneIsSet() throws Exception {
        // Slots 0 and 7 are seeded. The grid titles each slot with its index plus one, so slot 0
        // shows as Password 1.
        Start.lock.passwords[0] = "1234";
        Start.lock.passwords[7] = "98765";
        main = Screens.lockScreen().get();
        Screens.menu(main, "Passwords");
        GridView grid = (GridView) view(R.id.grid);
        waitFor("the last slot", () -> find(grid, "98765") != null);
        assertEquals("Password 1", ((TextView) Screens.tile(grid, "1234").findViewById(R.id.txtPassTitle)).getText().toString());

        // Position 2 is the third slot, so the new value must land in passwords[2].
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        input("5566");
        waitFor("the new password", () -> find(grid, "5566") != null);
        assertEquals("5566", Start.lock.passwords[2]);
    }

    /** Scrolls the log to its last row. */
    private static void scrollDown(ListView list) {
        // Selecting the last row is what makes the list ask for its next page. Start.run(300) then
        // lets that request proceed before the caller polls.
        list.setSelection(list.getAdapter().getCount() - 1);
        Start.run(300);
    }

    @Test
    public void theLogShowsItsRecordsPageByPageUpToTheChosenCount() throws Exception {
        // 54 card openings numbered 0xA0000 to 0xA0035, plus one phone opening, make 55 records.
        // The newest, the phone one, is listed first.
        for (int i = 0; i < 54; i++) {
            Start.lock.logOpening(0x03, String.format("%08X", 0xA0000 + i));
        }
        Start.lock.logOpening(0x11, "alice");
        main = Screens.lockScreen().get();
        Screens.menu(main, "Log");
        ListView list = (ListView) view(R.id.listLog);
        waitFor("first page", () -> list.getAdapter().getCount() == 20);
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Start.lock.clock());
        View newest = list.getChildAt(0);
        assertEquals("Phone: alice", ((TextView) newest.findViewById(R.id.txtLogContent)).getText().toString());
        // Only the first 13 characters, yyyy-MM-dd HH, are compared, so a minute changing during
        // the test does not fail it.
        assertTrue(((TextView) newest.findViewById(R.id.txtLogTime)).getText().toString().startsWith(today.substring(0, 13)));
        // Row 1 is the last card, i = 53 = 0x35, which is 000A0035 split into byte pairs.
        assertEquals("Card: 00 0A 00 35", ((TextView) list.getChildAt(1).findViewById(R.id.txtLogContent)).getText().toString());
        // all of them: one page more each time the list is scrolled to its end
        scrollDown(list);
        waitFor("second page", () -> list.getAdapter().getCount() == 40);
        scrollDown(list);
        // With pages of 20, the counts go 20, then 40, then 55 once the remaining 15 load.
        waitFor("last page", () -> list.getAdapter().getCount() == 55);
        // Index 54 is the oldest record, the first card, with i = 0.
        assertEquals("Card: 00 0A 00 00", ((LogData) list.getAdapter().getItem(54)).toString(main));

        // This caps the list at 50: the third page stops at 50 instead of 55, and a further scroll
        // adds nothing.
        main.findViewById(R.id.btnLog50).performClick();
        waitFor("first page", () -> list.getAdapter().getCount() == 20);
        scrollDown(list);
        waitFor("second page", () -> list.getAdapter().getCount() == 40);
        scrollDown(list);
        waitFor("50 records", () -> list.getAdapter().getCount() == 50);
        scrollDown(list);
        assertEquals(50, list.getAdapter().getCount());
        // Index 0 is the phone record and index k >= 1 is card 54 - k, so index 49 is card 5,
        // which is 0xA0005.
        assertEquals("Card: 00 0A 00 05", ((LogData) list.getAdapter().getItem(49)).toString(main));
    }

    @Test
    public void theOtherUsersCardsAndFingersAreShownAndCleared() throws Exception {
        // One card and two fingerprints are seeded for the other user, expected on screen as
        // 1cards and 2fingerprints.
        Start.lock.other.cards.add("card-0009");
        Start.lock.other.fingers = 2;
        main = Screens.lockScreen().get();
        // tapped before the lock has answered: nothing to clear yet
        Screens.tile(view(R.id.gridmenu), "Other user").performClick();
        // Runs the pending fragment transaction now, so the clear buttons exist before they are
        // clicked.
        main.getFragmentManager().executePendingTransactions();
        view(R.id.btnCardClear).performClick();
        view(R.id.btnFingerClear).performClick();
        waitFor("other user", () -> "254  Other user".equals(text(R.id.txtUserName)));
        // The early clicks must not have removed anything: the counts still read 1 and 2 once the
        // reply is shown.
        assertEquals("1cards", text(R.id.txtCardCount));
        assertEquals("2fingerprints", text(R.id.txtFingerCount));

        view(R.id.btnCardClear).performClick();
        // Clearing asks for confirmation. After ok() accepts the dialog, both the page and the
        // lock drop to zero.
        ok(dialog());
        waitFor("cards cleared", () -> "0cards".equals(text(R.id.txtCardCount)));
        view(R.id.btnFingerClear).performClick();
        ok(dialog());
        waitFor("fingers cleared", () -> "0fingerprints".equals(text(R.id.txtFingerCount)));
        assertTrue(Start.lock.other.cards.isEmpty());
        assertEquals(0, Start.lock.other.fingers);
    }

    @Test
    public void lockInfoShowsTheLocksNameAddressBatteryTimeVersionsAndLogin() throws Exception {
        // the lock's clock is 3 days behind; the login sets it, an hour ahead as daylight-saving time is on
        Start.lock.clockOffset = -3 * 24 * 3600000L;
        // Committed before the screen opens, so the login already applies the extra hour.
        prefs().edit().putBoolean("ISSAVEGST", true).commit();
        main = Screens.lockScreen().get();
        Screens.menu(main, "Lock info");
        waitFor("firmware version", () -> "Firmware version: HL-V1.02".equals(text(R.id.txtinfoRomVerison)));
        waitFor("battery", () -> text(R.id.txtinfobattery).endsWith("8.7"));
        // The expected date comes from now plus one hour, matching the daylight-saving offset.
        waitFor("lock time", () -> text(R.id.txtinfotime).startsWith("Lock time: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 3600000))));
        // The lock clock must now be within 5 s of phone time plus one hour, no longer 3 days
        // behind.
        assertTrue(Math.abs(Start.lock.clock().getTime() - System.currentTimeMillis() - 3600000) < 5000);
        assertEquals("Front door", text(R.id.txtinfolockname));
        assertEquals(Start.LOCK_MAC, text(R.id.txtinfolockmac));
        assertEquals("App version: 1.0", text(R.id.txtinfoVerison));
        assertEquals("Logged in as administrator", text(R.id.txtinfologinuser));
        assertEquals(View.VISIBLE, view(R.id.rowtaobao).getVisibility());
    }

    /** Lock info shows the trial days left; the lock is authorised there with a buyer's account. */
    private void trialDaysInLockInfo() throws Exception {
        main = Screens.lockScreen().get();
        Screens.menu(main, "Lock info");
        assertEquals(View.VISIBLE, view(R.id.rowtaobao).getVisibility());
        assertEquals("可使用天数:30", text(R.id.txtinfoTaobao));
    }

    @Test
    public void theCloudRefusesTheAuthorisationWithItsReasonAndTheLockStaysInTrial() throws Exception {
        trialDaysInLockInfo();
        view(R.id.btnTaobaoAuth).performClick();
        // The dialog is a support DialogFragment found by its tag, and its Dialog gives access to
        // the fields and the button.
        waitFor("authorisation dialog", () -> main.getSupportFragmentManager().findFragmentByTag("taobaoAuthFragment") != null);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("taobaoAuthFragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.editUsername)).setText("buyer");
        ((EditText) dialog.findViewById(R.id.editPassword)).setText("888888");
        // with the service out of reach the failure shows, and the user can try again
        prefs().edit().putString("CLOUDSERVER", "http://127.0.0.1:1/api/bcmcommon/").commit();
        // The preference changes between clicks and the same dialog then uses the new server, so
        // the address is read on each click.
        dialog.findViewById(R.id.btnAuth).performClick();
        waitFor("the failure", () -> "请求授权码失败:Connection refused".equals(toast()));
        // Start.cloud.address() points back at the reachable test service, which answers with a
        // refusal text shown in the toast.
        prefs().edit().putString("CLOUDSERVER", Start.cloud.address()).commit();
        dialog.findViewById(R.id.btnAuth).performClick();
        waitFor("the refusal", () -> "请求授权码失败:this service gives no keys".equals(toast()));
        // Neither failure may end the trial on the lock or hide the row.
        assertTrue(Start.lock.trial);
        assertEquals(View.VISIBLE, view(R.id.rowtaobao).getVisibility());
        // the user can try again
        assertTrue(dialog.findViewById(R.id.btnAuth).isEnabled());
        // the next login finds the lock still in trial
        Screens.closeAll();
        // A second trial check after Screens.closeAll shows the state survives a fresh login.
        trialDaysInLockInfo();
    }

    @Test
    public void settingsRenameTheLockChangeItsPasswordAndBroadcastTypeAndClearWhatThePhoneKeeps() throws Exception {
        // With broadType 1 on the lock, the switch should show as checked once settings load.
        Start.lock.broadType = 1;
        // A lamp login is saved too, so clearing the accounts at the end can be seen to remove
        // devices other than the lock.
        Screens.saveDevice("lamp", "Lamp", Start.LAMP_MAC, Start.LAMP_ID, "");
        ActivityController<MainActivity> screen = Screens.lockScreen();
        main = screen.get();
        Screens.menu(main, "Settings");
        CompoundButton broad = (CompoundButton) view(R.id.switchbroad);
        waitFor("broadcast type", broad::isChecked);

        view(R.id.rowSetLockName).performClick();
        input("Back door");
        waitFor("header", () -> "Back door".equals(main.txtDeviceName.getText().toString()));
        assertEquals("Back door", Start.lock.doorName);
        // The rename must reach the on-screen header, the lock, and the saved account row for this
        // lock and user admin.
        assertEquals("Back door", new DBManager(main).querymac(Start.LOCK_MAC, "admin").getDevicename());

        view(R.id.rowSetPass).performClick();
        input("654321");
        // The lock keeps only the first 12 bytes of the MD5 digest of the new password.
        byte[] digest = Arrays.copyOf(SecurityEncode.GetMD5CodeForByte("654321"), 12);
        waitFor("password", () -> Arrays.equals(digest, Start.lock.adminPassword));

        broad.performClick();
        waitFor("broadcast type off", () -> Start.lock.broadType == 0);
        broad.performClick();
        waitFor("broadcast type on", () -> Start.lock.broadType == 1);
        // leaving the app and coming back reads the type again and sends nothing
        screen.pause().stop().start().resume();
        Start.run(500);
        assertTrue(broad.isChecked());
        assertEquals(1, Start.lock.broadType);

        ((CompoundButton) view(R.id.switchdst)).performClick();
        // The daylight-saving switch updates both the in-memory flag and the saved preference.
        assertTrue(GlobalData.isdst);
        assertTrue(prefs().getBoolean("ISSAVEGST", false));
        ((CompoundButton) view(R.id.swithDevice)).performClick();
        // Turning the device-saving switch off clears the field and stores false under
        // ISSAVEDEVICE.
        assertFalse(main.isSaveDevice);
        assertFalse(prefs().getBoolean("ISSAVEDEVICE", true));

        // An address is stored first so that its reset to an empty string can be observed.
        prefs().edit().putString("DEVICEADDRESS", Start.LOCK_MAC).commit();
        view(R.id.rowSetDevice).performClick();
        ok(dialog());
        waitFor("address cleared", () -> "".equals(prefs().getString("DEVICEADDRESS", null)));
        // A widget entry is added so the account clearing can be seen to empty the widget list
        // too.
        new WidgetDBManager(main).add(new DBManager(main).querymac(Start.LOCK_MAC, "admin"));
        view(R.id.rowSetAdmin).performClick();
        ok(dialog());
        waitFor("accounts cleared", () -> "Cleared".equals(toast()));
        assertEquals(null, new DBManager(main).querymac(Start.LOCK_MAC, "admin"));
        assertEquals(null, new DBManager(main).querymac(Start.LAMP_MAC, Start.LAMP_ID));
        assertTrue(new WidgetDBManager(main).query().isEmpty());
    }

    @Test
    public void theTestScreenFromTheOptionsMenuSendsEachButtonsFrameAndTakesTheReply() throws Exception {
        Start.lock.passwords[9] = "4321";
        main = Screens.lockScreen().get();
        // its user page needs the list of users; the screen seen last gets none of its replies
        Screens.menu(main, "Users");
        waitFor("users", () -> !GlobalData.UserListStatus);
        main.onBackPressed();
        Screens.menu(main, "Other user");
        waitFor("other user", () -> text(R.id.txtUserName).startsWith("254"));
        main.onBackPressed();
        Start.run(100);
        ((Toolbar) view(android.support.v7.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(R.id.item_test, 0);
        // Gives the test screen time to open from the toolbar's item_test action before its
        // buttons are used.
        Start.run(100);

        // Five buttons are clicked with no wait between them, so several frames are in flight at
        // once.
        view(R.id.btnTestGetUserCount).performClick();
        view(R.id.btnTestGetUser).performClick();
        view(R.id.btnTestFindTime).performClick();
        view(R.id.btnTestPassGet).performClick();
        ((TextView) view(R.id.editTestName)).setText("Hall");
        view(R.id.btnTestDoorName).performClick();
        // each reply answers its frame: none waits for the lock's time-out
        waitFor("replies", () -> "Hall".equals(main.txtDeviceName.getText().toString()) && !main.m_pDialog.isShowing());
        // passList[9] must match the lock's slot 9 value, which is the reply to the password
        // request.
        assertEquals("4321", GlobalData.passList[9]);
        assertEquals("Hall", Start.lock.doorName);
        assertFalse(ShadowToast.showedToast("The lock did not answer"));
        assertTrue(text(R.id.txtSendData).startsWith("Send Data:"));

        view(R.id.btnClearPass).performClick();
        // btnClearPass resets the stored address to an empty string at once, without a dialog.
        assertEquals("", prefs().getString("DEVICEADDRESS", null));
        view(R.id.btnTestShowUser).performClick();
        Start.run(100);
        // Shows the first user from the list loaded on the Users page earlier.
        assertEquals("1  alice", text(R.id.txtUserName));
    }

    @Test
    public void theBlankTileOpensItsPage() throws Exception {
        main = Screens.lockScreen().get();
        Screens.menu(main, "More");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof BlankFragment);
        assertEquals(View.GONE, view(R.id.gridmenu).getVisibility());
    }
}
