/*
 * Launch screen that shows the app version and stores the Bluetooth manager and adapter in
 * GlobalData. On each onStart it requests coarse location and external storage permissions, and
 * any denial finishes the activity. Each grant is recorded in accessMap. Once both are granted, it
 * either schedules NewMainActivity after DELAY milliseconds or first asks the user to enable
 * Bluetooth, continuing in onActivityResult. StartMain and isStartMain keep each instance from
 * scheduling the launch more than once.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockbluenewface.newversion.NewMainActivity;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SplashscreenActivity extends Activity {

    private final static String TAG = SplashscreenActivity.class.getSimpleName();
    /**
     * Static, so the 2000 added before a Bluetooth prompt lasts for the whole process: 2500
     * becomes 4500, and a second prompt in the same process gives 6500.
     */
    private static int DELAY = 2500;
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Holds one grant flag per requested permission; onCreate seeds both keys with false, and only
     * keys already present are updated.
     */
    Map<String, Boolean> accessMap = new HashMap<>();

    private void requestPermissions(){
        RxPermissions rxPermission = new RxPermissions(this);
        // requestEach emits one Permission result per name, so accept runs once for each of the
        // two permissions.
        rxPermission.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            if (accessMap.containsKey(permission.name)){
                                accessMap.put(permission.name, permission.granted);
                            }
                            // True only after both entries are true, so normally only the second
                            // grant goes on to the Bluetooth check or the launch.
                            if (CheckAccess()){
                                if(!GlobalData.isBLEEnabled(SplashscreenActivity.this)){
                                    // Asks the user to enable Bluetooth instead of navigating;
                                    // onActivityResult goes on when the user has answered.
                                    DELAY += 2000;
                                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    // Request code 0 is not inspected; any answer leads to
                                    // StartMain.
                                    startActivityForResult(enableIntent,0);
                                    return;
                                }else {
                                    StartMain();
                                }

                            }
                            // `permission.name` is granted !
                            Log.d(TAG, permission.name + " is granted.");
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // Denied permission without ask never again
                            Log.d(TAG, permission.name + " is denied. More info should be provided.");
                            // Either kind of denial closes the splash screen without starting the
                            // main screen.
                            finish();
                        } else {
                            // Denied permission with ask never again
                            // Need to go to the settings
                            Log.d(TAG, permission.name + " is denied.");
                            finish();
                        }
                    }
                });
    }

    /**
     * Set once the delayed start is posted, so a later onStart or prompt answer posts no second one.
     */
    private boolean isStartMain = false;

    /**
     * Waits DELAY milliseconds, then opens NewMainActivity without a transition animation and
     * finishes the splash so it is not left on the back stack.
     */
    private void StartMain(){
        if (isStartMain)
            return;
        isStartMain = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashscreenActivity.this, NewMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }, DELAY);
    }

    /**
     * The Bluetooth prompt has been answered; the main screen asks again if Bluetooth is still off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StartMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        accessMap.put(Manifest.permission.ACCESS_COARSE_LOCATION,false);
        accessMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,false);

        TextView txtver = findViewById(R.id.txtversion);
        txtver.setText(String.format("Version:%s",getSoftwareVersion()));
        GlobalData.bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        GlobalData.mBluetoothAdapter = GlobalData.bluetoothManager.getAdapter();
        mBluetoothAdapter = GlobalData.mBluetoothAdapter;
        // With no adapter only a toast is shown; the permission flow in onStart still runs.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
        }else {
            GlobalData.isBLESupported(this);
            //不支持BLE
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            }
        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        requestPermissions();
    }
    /**
     * Returns true only if every stored flag is true; an empty map gives true. For example,
     * location true and storage false gives false.
     */
    public boolean CheckAccess(){
        boolean result = true;
        Iterator<Map.Entry<String, Boolean>> iter = accessMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            boolean val = entry.getValue();
            if (result && val){
                result = true;
                continue;
            } else {
                result = false;
            }
        }
        return result;
    }
    /**
     * Empty body: the back button does nothing while the splash is showing.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getSoftwareVersion() {
        String versionName = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found", e);
        }
        return versionName;
    }
}
