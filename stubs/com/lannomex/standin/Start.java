package com.lannomex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.SplashscreenActivity;
import com.lannomex.bluetooth.anlockbluenewface.newversion.NewMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app on this machine, with Robolectric as the host (the phone): the stand-in lock
 * and lamp advertise, SplashscreenActivity is launched with the phone's Bluetooth off, its
 * permission requests and the Bluetooth prompt are answered as a user who allows them, and the
 * device list (NewMainActivity) opens as the splash opens it. What that screen shows is printed,
 * and a picture of it is saved as target/start.png. Run it with `mvn -q test-compile exec:exec`.
 * Its static members are the host's part, which the tests share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static final String LOCK_MAC = "C0:00:00:00:00:01";
    public static final String LAMP_MAC = "C0:00:00:00:00:06";
    public static final String LAMP_ID = "LAMP0001";
    public static final long LOCK_ID = 8620170001L;
    public static HomeLock lock;
    public static HomeLamp lamp;
    public static UpdateServer updates;
    public static CloudServer cloud;

    /**
     * Powers on the stand-in lock (admin password 123456, user alice with password 135790, device
     * id LOCK_ID) and lamp (device id LAMP0001), and starts the stand-in update server on an empty
     * folder of its own (no update offered) and the stand-in cloud key service (which refuses
     * every key), which the app's UPDATESERVER and CLOUDSERVER settings point at. The phone
     * declares Bluetooth LE.
     */
    public static void devices() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (updates != null) {
            updates.stop();
            cloud.stop();
        }
        try {
            updates = new UpdateServer(Files.createTempDirectory("update").toFile());
            cloud = new CloudServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE).edit()
                .putString("UPDATESERVER", updates.address()).putString("CLOUDSERVER", cloud.address()).commit();
        lock = new HomeLock("123456");
        lock.deviceId = LOCK_ID;
        lock.addUser("alice", "135790");
        lamp = new HomeLamp(LAMP_ID, new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88});
        new BlePeripheral(LOCK_MAC, "HomeLock", 1, 33, lock).powerOn();
        new BlePeripheral(LAMP_MAC, "HomeLamp", 6, 30, lamp).powerOn();
    }

    /**
     * Answers what the activity asked the user for (runtime permissions, turning Bluetooth on), as
     * a user who allows it or denies it.
     */
    public static void answer(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        while ((request = shadow.getNextStartedActivityForResult()) != null) {
            Intent data = new Intent();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                }
                data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names);
                data.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow);
            } else {
                continue;
            }
            shadow.receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Lets the phone run for a while of real time: the devices answer, the library's threads and
     * the app's timers post to the main thread.
     */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Launches the app with the phone's Bluetooth off and answers what the splash asks, as a user
     * who allows it (or denies it).
     */
    public static SplashscreenActivity splash(boolean allow) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            answer(splash, allow);
        }
        return splash;
    }

    /**
     * Waits for the splash to go on, and opens the device list it starts.
     */
    public static ActivityController<NewMainActivity> deviceList(SplashscreenActivity splash) {
        Intent next = null;
        for (int i = 0; i < 60 && next == null; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            next = started(splash, NewMainActivity.class);
        }
        if (next == null) {
            throw new AssertionError("the splash did not go on to the device list");
        }
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class, next).setup();
        run(2500);
        return main;
    }

    /** The intent of the activity of that class that the activity started, if it started one. */
    public static Intent started(Activity activity, Class<?> started) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        devices();
        NewMainActivity main = deviceList(splash(true)).get();
        View screen = main.getWindow().getDecorView();
        System.out.println("The screen shows:");
        print(screen, "  ");
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println(indent + "menu: " + menu.getItem(i).getTitle());
            }
        }
        if (view instanceof ImageView && view.getBackground() != null) {
            int id = shadowOf(view.getBackground()).getCreatedFromResId();
            if (id != 0 && view.getContext().getPackageName().equals(view.getResources().getResourcePackageName(id))) {
                System.out.println(indent + "[" + view.getResources().getResourceEntryName(id) + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
