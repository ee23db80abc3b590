/*
 * Drives the users part of the lock screen against the lock object held in Start.lock. Each test
 * logs in through Screens.lockScreen, opens the Users tile, acts on the list or on a user's page,
 * and then checks both the screen's text and the lock's own records. The lock starts with a single
 * user, number 1, so every list count is one more than the names a test adds. Steps that depend on
 * the lock's answer go through waitFor, and dialogs are answered through Screens.input and
 * Screens.ok.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.dialog;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.input;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.ok;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.tap;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.toast;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.SearchUser.SortModel;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.standin.HomeLock;
import com.lannomex.standin.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The users list, a user's page, its cards and fingers and its time limit, driven from the lock screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    /**
     * Set by users(); one test uses it to cycle the lock screen's lifecycle, as when the phone's
     * screen goes off and on.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Rule
    public final ExternalResource phone = Screens.rule();

    /**
     * Logs in, opens the Users tile and waits until the list's adapter exists and holds exactly
     * count rows; count includes the lock's first user, so fifteen added names give 16.
     */
    private ListView users(int count) throws Exception {
        screen = Screens.lockScreen();
        main = screen.get();
        Screens.menu(main, "Users");
        ListView list = (ListView) main.findViewById(R.id.country_lvcountry);
        waitFor("users", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Reads names in adapter order, so the result reflects both the sort and any filter text typed
     * in.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SortModel) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Sends only an ACTION_DOWN at x 1 and the given y, with no matching ACTION_UP; the letter bar
     * and the time boxes used here react to the press alone.
     */
    private void touch(int id, float y) {
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, y, 0));
    }

    /** Taps the time box, picks the time and presses OK. */
    private void pickTime(int box, int hour, int minute) {
        // The time box opens its picker on a touch rather than a click, and the picker is then the
        // latest dialog.
        touch(box, 1);
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        ok(picker);
    }

    @Test
    public void theListIsSortedByPinyinWithTheLetterBarTheFilterAndTheTotals() throws Exception {
        for (String name : new String[]{"张三", "bob", "李四", "carl", "amy", "王五", "dave", "mike", "nick", "oscar", "paul", "rose", "sam", "tom", "刘洋"}) {
            Start.lock.addUser(name, "");
        }
        // User 1 gets two fingerprints and user 3 gets one card, which the totals line expects as
        // Fingerprints: 2 and Cards: 1.
        Start.lock.users.get(1).fingers = 2;
        Start.lock.users.get(3).cards.add("card-0002");
        ListView list = users(16);
        // Latin and Chinese names share one order by the pinyin of each name, so the two L names
        // fall between the D and M names and the other two come after the T name.
        assertEquals(Arrays.asList("alice", "amy", "bob", "carl", "dave", "李四", "刘洋", "mike", "nick", "oscar", "paul", "rose", "sam", "tom", "王五", "张三"), rows(list));
        assertEquals("Users: 16    Fingerprints: 2     Cards: 1", text(R.id.txtSumShow));

        // the finger on the bar's letter L brings the first L name to the top
        View bar = main.findViewById(R.id.sidrbar);
        // 11.5 / 27 of the bar's height is the middle of the twelfth of 27 equal bands, the band
        // the test expects to be L.
        touch(R.id.sidrbar, bar.getHeight() * 11.5f / 27);
        Start.run(200);
        assertEquals("L", text(R.id.dialog));
        // Position 5 is the first L name in the sorted rows: the five names from A to D come
        // before it.
        assertEquals(5, list.getFirstVisiblePosition());

        // "li" is in alice's name and begins the pinyin of 李四 and 刘洋
        ((TextView) main.findViewById(R.id.filter_edit)).setText("li");
        // The filter keeps a name that contains the text as well as one whose pinyin begins with
        // it.
        assertEquals(Arrays.asList("alice", "李四", "刘洋"), rows(list));
    }

    @Test
    public void aUserAddedByNameJoinsTheListAndTheCount() throws Exception {
        users(1);
        // a name longer than the frame holds is refused, and the screen goes on
        main.findViewById(R.id.btnAddUser).performClick();
        input("一二三四五六七八");
        // The refusal shows only as a toast; the second add goes through the same button and
        // dialog.
        waitFor("the failure", () -> "The lock refused it".equals(toast()));
        main.findViewById(R.id.btnAddUser).performClick();
        input("bob");
        ListView list = (ListView) main.findViewById(R.id.country_lvcountry);
        waitFor("new user", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("alice", "bob"), rows(list));
        assertEquals("Users: 2    Fingerprints: 0     Cards: 0", text(R.id.txtSumShow));
        // The new user takes number 2, the next after user 1, so the refused name used up no
        // number.
        assertEquals("bob", Start.lock.users.get(2).name);
    }

    @Test
    public void aUsersPageRenamesFreezesSetsThePasswordAndDeletes() throws Exception {
        Start.lock.addUser("bob", "");
        ListView list = users(2);
        tap(list, "bob");
        // The page title is the user's number, two spaces, and then the name.
        assertEquals("2  bob", text(R.id.txtUserName));

        main.findViewById(R.id.btnChangeName).performClick();
        input("bobby");
        waitFor("new name", () -> "2  bobby".equals(text(R.id.txtUserName)));
        assertEquals("bobby", Start.lock.users.get(2).name);

        // Freezing and unfreezing each ask for confirmation, so every click is followed by OK on
        // the latest dialog; the lock icon's visibility shows that the lock answered.
        main.findViewById(R.id.btnLock).performClick();
        ok(dialog());
        waitFor("frozen", () -> main.findViewById(R.id.imageLock).getVisibility() == View.VISIBLE);
        assertTrue(Start.lock.users.get(2).frozen);
        assertEquals("Unfreeze", text(R.id.btnLock));
        main.findViewById(R.id.btnLock).performClick();
        ok(dialog());
        waitFor("unfrozen", () -> main.findViewById(R.id.imageLock).getVisibility() == View.GONE);
        assertFalse(Start.lock.users.get(2).frozen);

        main.findViewById(R.id.btnSetLoginPass).performClick();
        input("2468");
        waitFor("password set", () -> "Done".equals(toast()));
        // The lock keeps the password as the first 12 of the MD5 digest's bytes, cut by
        // Arrays.copyOf.
        assertArrayEquals(Arrays.copyOf(SecurityEncode.GetMD5CodeForByte("2468"), 12), Start.lock.users.get(2).password);

        main.findViewById(R.id.btnDeleteUser).performClick();
        ok(dialog());
        // Deleting replaces the user's page with the list, so the list view is looked up again and
        // its adapter awaited before it is read.
        waitFor("the list again", () -> main.findViewById(R.id.country_lvcountry) != null);
        ListView after = (ListView) main.findViewById(R.id.country_lvcountry);
        waitFor("the list", () -> after.getAdapter() != null);
        assertEquals(Arrays.asList("alice"), rows(after));
        assertFalse(Start.lock.users.containsKey(2));
    }

    @Test
    public void cardsAndFingersAreAddedWithTheLocksPromptsBrokenOffAndCleared() throws Exception {
        tap(users(1), "alice");
        HomeLock.User alice = Start.lock.users.get(1);

        main.findViewById(R.id.btnCardAdd).performClick();
        // The prompt's title tells the card dialog from the finger dialog, and the card prompt is
        // expected to close by itself once the card is read.
        waitFor("card prompt", () -> dialog().isShowing() && "Hold the card to the reader".equals(shadowOf((AlertDialog) dialog()).getTitle().toString()));
        waitFor("card added", () -> "1  cards".equals(text(R.id.txtCardCount)));
        assertFalse(dialog().isShowing());
        assertTrue(alice.cards.contains("card-0001"));
        main.findViewById(R.id.btnCardClear).performClick();
        ok(dialog());
        waitFor("cards cleared", () -> "0  cards".equals(text(R.id.txtCardCount)));
        assertTrue(alice.cards.isEmpty());

        main.findViewById(R.id.btnFingerAdd).performClick();
        waitFor("finger prompt", () -> dialog().isShowing() && "Put a finger on the reader".equals(shadowOf((AlertDialog) dialog()).getTitle().toString()));
        // the screen turned off and on: the countdown goes on at one a second
        TextView countdown = (TextView) dialog().findViewById(R.id.txtMessageTime);
        // Pauses, stops and resumes the screen while the prompt is up; after 1.5 s the countdown
        // must still be at least 14, so a countdown that ran faster after the resume fails here.
        screen.pause().stop().start().resume();
        Start.run(1500);
        assertTrue(Integer.parseInt(countdown.getText().toString()) >= 14);
        waitFor("finger added", () -> "1fingerprints".equals(text(R.id.txtFingerCount)));
        assertEquals(1, alice.fingers);

        // the second enrolment is broken off from the message
        main.findViewById(R.id.btnFingerAdd).performClick();
        waitFor("finger prompt", () -> dialog().isShowing() && dialog().findViewById(R.id.txtMessageTime) != null);
        // OK on the prompt breaks the enrolment off; the three seconds after it give a late finger
        // time to arrive, and the count must stay at 1.
        ok(dialog());
        waitFor("broken off", () -> "Done".equals(toast()));
        Start.run(3000);
        assertEquals(1, alice.fingers);
        assertEquals("1fingerprints", text(R.id.txtFingerCount));

        main.findViewById(R.id.btnFingerClear).performClick();
        ok(dialog());
        waitFor("fingers cleared", () -> "0fingerprints".equals(text(R.id.txtFingerCount)));
        assertEquals(0, alice.fingers);
    }

    @Test
    public void aWeeklyTimeLimitIsRemovedAndSetOnTheUsersPage() throws Exception {
        // alice holds slot 2: Mondays, 8:00 to 12:30 (hours and minutes alternate)
        Start.lock.limits[2] = new byte[]{1, 0x02, 8, 0, 12, 30, 0, 0, 0, 0, 0, 0, 0, 0};
        tap(users(1), "alice");
        // The week line lists the set days in brackets; the period line prints minutes without a
        // leading zero, so 8:00 shows as 8:0.
        assertEquals("(Mon  ) ", text(R.id.txtUserWeek));
        assertEquals("Period 1 8:0  to  12:30", text(R.id.txtUserTime1));

        main.findViewById(R.id.btnLimitedCancel).performClick();
        ok(dialog());
        waitFor("limit removed", () -> "No time limit".equals(text(R.id.txtUserWeek)));
        // Removing the limit zeroes all 14 bytes of the user's slot.
        assertArrayEquals(new byte[14], Start.lock.limits[2]);

        // Sundays and Wednesdays, 18:05 to 22:00, in the first free slot
        main.findViewById(R.id.btnLimitedSet).performClick();
        // Lets the limit form appear before its boxes are looked up.
        Start.run(100);
        ((CheckBox) main.findViewById(R.id.checkwake0)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.checkwake3)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.checkLimited2)).setChecked(true);
        // checkLimited2 enables period 2, so the times go into that period's two boxes.
        pickTime(R.id.editTime21, 18, 5);
        pickTime(R.id.editTime22, 22, 0);
        main.findViewById(R.id.btnLimited).performClick();
        // Saving returns to the user's page; the wait ends once its second period line exists.
        waitFor("the user's page", () -> main.findViewById(R.id.txtUserTime2) != null);
        assertEquals("(Sun Wed  ) ", text(R.id.txtUserWeek));
        assertEquals("Period 2 18:5  to  22:0", text(R.id.txtUserTime2));
        // The new limit lands in slot 0. Its day byte 0x09 has bits 0 and 3 set, matching the
        // checked boxes checkwake0 and checkwake3, just as 0x02 matched Monday. Period 2's hours
        // and minutes sit in bytes 6 to 9, after period 1's four zeros.
        assertArrayEquals(new byte[]{1, 0x09, 0, 0, 0, 0, 18, 5, 22, 0, 0, 0, 0, 0}, Start.lock.limits[0]);
    }
}
