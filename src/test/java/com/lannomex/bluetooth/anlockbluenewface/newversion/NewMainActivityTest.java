/*
 * Drives NewMainActivity under Robolectric through the Screens helpers. It covers adding a lock by
 * password or a lamp by QR code, sharing a saved lock as a QR code, renaming and deleting devices,
 * and ending timer threads on close. It also covers the update check, download and install. Each
 * test calls open() after any seeding or offer, then checks toasts, the DBManager rows, the widget
 * table and the grid tiles. For the update tests, keytool makes an "app" and an "other" key, and
 * the installed package is given the "app" certificate. offer() writes update_version.txt and,
 * when a key is given, an apksigner-signed APK into Start.updates.folder. Only a package signed
 * like the app reaches the installer intent.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import static com.lannomex.bluetooth.anlockbluenewface.Screens.dialog;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.popup;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.ok;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.scan;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.tile;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.toast;
import static com.lannomex.bluetooth.anlockbluenewface.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.incremental.IncrementalManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.encoding.EncodingHandler;
import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.Screens;
import com.lannomex.bluetooth.anlockbluenewface.appwidget.WidgetDBManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Native graphics gives bitmaps real pixel data, so a QR bitmap made here or taken from the share
 * dialog holds the drawn code when handed to scan.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NewMainActivityTest.ShadowIncrementalManager.class)
public class NewMainActivityTest {
    private NewMainActivity main;
    private DBManager db;
    private View grid;

    @Rule
    public final ExternalResource phone = Screens.rule();

    /**
     * Tests call this after seeding saved devices or offering an update, so both are in place when
     * the activity starts; it fills main, db and grid for the rest of the test.
     */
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
        // The row text is the name after "Name: ", so pickScanned("HomeLamp") waits for a row
        // reading "Name: HomeLamp" before clicking it.
        waitFor("scanned " + name, () -> dialog() != null && tile(dialog().getWindow().getDecorView(), "Name: " + name) != null);
        tile(dialog().getWindow().getDecorView(), "Name: " + name).performClick();
        Start.run(100);
    }

    /**
     * Always picks HomeLock; the password, possibly empty, goes into editLoginPass and OK submits
     * it, with the outcome read from the toast.
     */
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
        // A password the lock refuses shows a toast starting "Bluetooth error:" and must leave no
        // admin row for the lock's MAC.
        waitFor("refusal", () -> toast().startsWith("Bluetooth error:"));
        assertNull(db.querymac(Start.LOCK_MAC, "admin"));

        addLock("123456");
        waitFor("lock added", () -> "Device added".equals(toast()));
        // The row keeps the password DES-encoded, so it is decoded before comparing; a single row
        // in total shows the failed attempts stored nothing.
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
        // Choosing the lamp leads to a QR scan instead of a password; the scanned image is a
        // 300x300 QR code of the lamp's ID.
        scan(main, EncodingHandler.createQRCode(Start.LAMP_ID, 300, 300, null));
        waitFor("lamp added", () -> "Device added".equals(toast()));
        // A lamp row is found by its MAC with the lamp ID as username; its password holds the lamp
        // key in Base64 without line breaks, compared after trim().
        SaveUserData saved = db.querymac(Start.LAMP_MAC, Start.LAMP_ID);
        assertEquals("lamp", saved.getDevicetype());
        assertEquals(Base64.encodeToString(Start.lamp.key, Base64.NO_WRAP), saved.getPassword().trim());
    }

    @Test
    public void shareASavedLockAndAddItFromTheQrCodeOnAnotherInstall() throws Exception {
        Screens.saveDevice("lock", "Front door", Start.LOCK_MAC, "admin", "123456");
        open();

        popup(tile(grid, "Front door"), "Share");
        // The share dialog's custom view has the QR code as its first child; its bitmap is kept
        // and scanned later.
        ImageView qr = (ImageView) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        Bitmap shared = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        dialog().dismiss();

        // Emptying the table makes the scan below a fresh add with no matching row, as on an
        // install with no devices saved.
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

        // Delete needs no confirmation: the row and the tile are gone right after the popup
        // choice, with no dialog pressed.
        popup(tile(grid, "Back door"), "Delete");
        assertTrue(db.query().isEmpty());
        assertNull(tile(grid, "Back door"));
    }

    /** The threads of the timers running now. */
    private static Set<Thread> timers() {
        // java.util.Timer names threads it starts without a given name "Timer-" plus a number, so
        // this snapshot finds such timers by name alone.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void theScanDialogAndTheDeviceListEndTheirTimersWhenClosed() {
        Set<Thread> before = timers();
        open();
        Set<Thread> list = timers();
        shadowOf(main).clickMenuItem(R.id.menu_add_device);
        waitFor("scan dialog", () -> dialog() != null);
        dialog().findViewById(R.id.btnScanCancel).performClick();
        // Subset checks, not equality: threads that ended on their own don't matter, and the wait
        // lasts only while a timer thread started after the snapshot is still alive.
        waitFor("end of the dialog's timer", () -> list.containsAll(timers()));
        Screens.closeAll();
        waitFor("end of the list's timer", () -> before.containsAll(timers()));
    }

    /**
     * The host reads a package's APK signature as Android does, but maps the file into a
     * DirectByteBuffer that the JVM keeps to itself; read as from IncFS, it is read with pread.
     */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class ShadowIncrementalManager {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /**
     * Created on first use while null and reused afterwards, so keytool is skipped while this
     * field keeps its value.
     */
    private static File keys;

    private static void run(String... command) throws Exception {
        // Output, with errors merged in, is discarded; a nonzero exit fails with the tool's name
        // as message, so keytool and apksigner must be on the path.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(command[0], 0, process.waitFor());
    }

    /**
     * Two keys, "app" and "other"; the installed app is signed with "app". The host's Download
     * folder lies under its external storage, as on a phone (the FileProvider's root).
     */
    private static void appSignedWithKeyApp() throws Exception {
        // downloaded() is <Downloads>/anlockupdate.apk, so two getParentFile() calls give the
        // folder above Downloads, which becomes the external storage root, matching the download/
        // path of the installer URI.
        ShadowEnvironment.setExternalStorageDirectory(downloaded().getParentFile().getParentFile().toPath());
        if (keys == null) {
            keys = new File(Files.createTempDirectory("keys").toFile(), "keys.p12");
            for (String key : new String[]{"app", "other"}) {
                run("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret", "-alias", key,
                        "-keyalg", "RSA", "-dname", "CN=" + key);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        // The installed package's signatures are replaced by the "app" certificate, so an update
        // signed with "app" matches and one signed with "other" does not.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature(store.getCertificate("app").getEncoded())};
    }

    /**
     * The update server offers the version of that code, and this app's package (the build's
     * resource package) signed with that key (APK signature v2), if one is given.
     */
    private File offer(int verCode, String key) throws Exception {
        // One JSON entry with verCode as a string and verName "1." plus the code, so offer(2, ...)
        // is announced as version 1.2 with verTextEN as its notes.
        Files.write(new File(Start.updates.folder, "update_version.txt").toPath(), ("[{\"verCode\": \"" + verCode
                + "\", \"verName\": \"1." + verCode + "\", \"verTextCN\": \"\u66f4\u5feb\", \"verTextEN\": \"Faster\"}]").getBytes("UTF-8"));
        File apk = new File(Start.updates.folder, "lannomex.apk");
        // Without a key no APK is written and any file already there stays; with one, the build's
        // resource package is copied and signed in place with v2 only.
        if (key != null) {
            Files.copy(Paths.get("target/resources.ap_"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            run("apksigner", "sign", "--ks", keys.getPath(), "--ks-pass", "pass:secret", "--ks-key-alias", key,
                    "--v1-signing-enabled", "false", "--v4-signing-enabled", "false", "--min-sdk-version", "24", apk.getPath());
        }
        return apk;
    }

    /** The dialog on top, if it shows that text. */
    private static Dialog showing(String text) {
        Dialog dialog = dialog();
        // Null unless the top dialog is showing and contains the text, so waitFor can poll it
        // until a match appears.
        return dialog != null && dialog.isShowing() && Screens.find(dialog.getWindow().getDecorView(), text) != null ? dialog : null;
    }

    private static File downloaded() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "anlockupdate.apk");
    }

    @Test
    public void anUpdateCheckShowsANewerVersionWithItsNotesAndNothingForTheSameVersion() throws Exception {
        offer(1, null);
        open();
        // Start.run(500) gives the check time to finish; offering verCode 1 must bring up no
        // update dialog.
        Start.run(500);
        assertNull(showing("Update available"));
        Screens.closeAll();

        offer(2, null);
        open();
        waitFor("update dialog", () -> showing("Update available") != null);
        assertEquals("Version 1.2 is available.\nFaster", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A newer version, its package signed with that key; the user presses "update". */
    private File update(String key) throws Exception {
        // Must run before offer(), which signs with the key store this creates.
        appSignedWithKeyApp();
        File served = offer(2, key);
        open();
        waitFor("update dialog", () -> showing("Update available") != null);
        ok(dialog());
        return served;
    }

    @Test
    public void updateDownloadsWithProgressAndOpensTheInstallerForAPackageSignedLikeTheApp() throws Exception {
        File served = update("app");
        waitFor("progress", () -> dialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) dialog();
        // A one-element array lets the polling lambda keep the intent, since captured locals must
        // be effectively final.
        Intent[] installer = new Intent[1];
        waitFor("installer", () -> (installer[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("content://com.lannomex.bluetooth.anlockbluenewface.fileprovider/download/anlockupdate.apk", installer[0].getData().toString());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void aPackageSignedOtherwiseOrAFailingServerEndsAtTheRetryDialog() throws Exception {
        File served = update("other");
        waitFor("retry dialog", () -> showing("The download failed.") != null);
        assertFalse(downloaded().exists());

        // Deleting the served package makes the next download fail at the server; OK on the retry
        // dialog tries again.
        served.delete();
        Dialog retry = dialog();
        ok(retry);
        // dialog() != retry requires a new retry dialog rather than the first one still on top,
        // and no installer may be started.
        waitFor("retry dialog", () -> showing("The download failed.") != null && dialog() != retry);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
