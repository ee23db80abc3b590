package com.lannomex.bluetooth.anlockbluenewface.newversion;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.dialog;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.popup;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.ok;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.scan;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.tile;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.toast;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.encoding.EncodingHandler;
import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.Screens;
import com.lannomex.bluetooth.anlockbluenewface.appwidget.WidgetDBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.standin.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMainActivityTest {
    private NewMainActivity main;
    private DBManager db;
    private View grid;

    @Before
    public void setUp() throws Exception {
        Screens.phone();
    }

    @After
    public void tearDown() {
        Screens.closeAll();
    }

    private void open() {
        main = Screens.open(NewMainActivity.class, null);
        db = new DBManager(main);
        grid = main.findViewById(R.id.gridviewdevice);
        // the scan dialog lists what the device list has seen by the time it opens
        waitFor("devices seen", () -> main.deviceList != null && main.deviceList.size() == 2);
    }

    /** Menu "add device", then the row of the scanned device. */
    private void pickScanned(String name) {
        shadowOf(main).clickMenuItem(R.id.menu_add_device);
        waitFor("scanned " + name, () -> dialog() != null && tile(dialog().getWindow().getDecorView(), "Name: " + name) != null);
        tile(dialog().getWindow().getDecorView(), "Name: " + name).performClick();
        Start.run(100);
    }

    private void addLock(String password) {
        pickScanned("HomeLock");
        ((EditText) dialog().findViewById(R.id.editLoginPass)).setText(password);
        ok(dialog());
    }

    @Test
    public void addALockByLoggingInAsAdmin() {
        open();
        addLock("");
        waitFor("empty password caught", () -> "Please enter the password".equals(toast()));
        addLock("654321");
        waitFor("refusal", () -> toast().startsWith("Bluetooth error:"));
        assertNull(db.querymac(Start.LOCK_MAC, "admin"));

        addLock("123456");
        waitFor("lock added", () -> "Device added".equals(toast()));
        SaveUserData saved = db.querymac(Start.LOCK_MAC, "admin");
        assertEquals("123456", SecurityEncode.decoderByDES(saved.getPassword(), "LANNOMEX"));
        assertEquals(1, db.query().size());
        assertEquals("HomeLock", new WidgetDBManager(main).query().get(0).getDevicename());
        Start.run(50);
        assertNotNull(tile(grid, "HomeLock"));
    }

    @Test
    public void addALampFromTheQrCodeOfItsId() throws Exception {
        open();
        pickScanned("HomeLamp");
        scan(main, EncodingHandler.createQRCode(Start.LAMP_ID, 300, 300, null));
        waitFor("lamp added", () -> "Device added".equals(toast()));
        SaveUserData saved = db.querymac(Start.LAMP_MAC, Start.LAMP_ID);
        assertEquals("lamp", saved.getDevicetype());
        assertEquals(Base64.encodeToString(Start.lamp.key, Base64.NO_WRAP), saved.getPassword().trim());
    }

    @Test
    public void shareASavedLockAndAddItFromTheQrCodeOnAnotherInstall() throws Exception {
        Screens.saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        open();

        popup(tile(grid, "Front door"), "Share");
        ImageView qr = (ImageView) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        Bitmap shared = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        dialog().dismiss();

        db.deleteall();
        shadowOf(main).clickMenuItem(R.id.menu_qr_device);
        scan(main, shared);
        SaveUserData added = db.querymac(Start.LOCK_MAC, "admin");
        assertEquals("Front door", added.getDevicename());
        assertEquals("lock", added.getDevicetype());
        assertEquals("123456", SecurityEncode.decoderByDES(added.getPassword(), "LANNOMEX"));
        assertEquals("Front door", new WidgetDBManager(main).query().get(0).getDevicename());
        Start.run(100);
        assertNotNull(tile(grid, "Front door"));
    }

    @Test
    public void renameAndDeleteASavedDevice() throws Exception {
        Screens.saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        open();

        popup(tile(grid, "Front door"), "Rename");
        ((EditText) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("Back door");
        ok(dialog());
        Start.run(100);
        assertEquals("Back door", db.query().get(0).getDevicename());
        assertNotNull(tile(grid, "Back door"));

        popup(tile(grid, "Back door"), "Delete");
        assertTrue(db.query().isEmpty());
        assertNull(tile(grid, "Back door"));
    }
}
