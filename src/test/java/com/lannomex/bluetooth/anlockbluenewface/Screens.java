package com.lannomex.bluetooth.anlockbluenewface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.standin.Start;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests do on the screens as a user: wait while the stand-in devices answer, find what
 * a screen shows by its text, press dialog buttons; and the devices saved before a test.
 */
public class Screens {

    /**
     * A new phone for each test: the stand-in devices on, and a LocalBroadcastManager of this
     * test's application (the library's singleton would keep the one of the first test).
     */
    public static void phone() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Start.devices();
    }

    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /** Opens the screen as the app starts it. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return open(Robolectric.buildActivity(screen, intent).setup());
    }

    public static <T extends Activity> T open(ActivityController<T> screen) {
        opened.add(screen);
        Start.run(200);
        return screen.get();
    }

    /** Closes the screens a test opened, so that nothing of theirs answers in the next test. */
    public static void closeAll() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
        opened.clear();
    }

    /** For each test: a fresh phone with the stand-ins up before it, and its screens closed after. */
    public static ExternalResource rule() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                phone();
            }

            @Override
            protected void after() {
                closeAll();
            }
        };
    }

    public static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Start.run(25);
        }
        throw new AssertionError("no " + what);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text view under root that shows the text (a tile's label, a row, a button). */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The item of a grid or list (a tile, a row) that shows the text. */
    public static View tile(View list, String text) {
        View view = find(list, text);
        while (view != null && !(view.getParent() instanceof AdapterView) && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The image a tile or button shows as its background (a drawable's id). */
    public static int image(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The camera sees the picture, and the scanner the activity started returns what it read. */
    public static void scan(Activity from, Bitmap picture) {
        CaptureActivity.picture = picture;
        Intent request = Start.started(from, CaptureActivity.class);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        shadowOf(from).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** Long-presses the tile and picks the item of its popup menu. */
    public static void popup(View tile, String item) {
        tile.performLongClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
            }
        }
        Start.run(100);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's positive button. */
    public static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The lock screen of the stand-in lock, opened from its saved administrator login and logged in. */
    public static ActivityController<MainActivity> lockScreen() throws Exception {
        SaveUserData saved = saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("saveuser", saved)).setup();
        open(main);
        waitFor("login", () -> GlobalData.loginState);
        return main;
    }

    /** Taps the tile of the lock screen's menu. */
    public static void menu(MainActivity main, String tile) {
        tile(main.findViewById(R.id.gridmenu), tile).performClick();
        Start.run(100);
    }

    /** Taps the row of the list that shows the text. */
    public static void tap(AdapterView<?> list, String text) {
        View row = tile(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Start.run(100);
    }

    /** Types the text into the latest dialog's text box and presses its positive button. */
    public static void input(String text) {
        Dialog dialog = dialog();
        edit(dialog.getWindow().getDecorView()).setText(text);
        ok(dialog);
    }

    private static EditText edit(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    public static SaveUserData saveDevice(String type, String name, String mac, String username, String password) throws Exception {
        SaveUserData device = new SaveUserData();
        device.setDevicetype(type);
        device.setDevicename(name);
        device.setMac(mac);
        device.setUsername(username);
        device.setPassword(type.equals("lock") ? SecurityEncode.encoderByDES(password, "LANNOMEX") : password);
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.add(device);
        return db.querymac(mac, username);
    }
}
