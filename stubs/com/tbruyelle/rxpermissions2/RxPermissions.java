/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions2:rxpermissions 0.9.x), which no registry
 * serves here. Only what the app calls: new RxPermissions(Activity) and requestEach(String...).
 * requestEach asks the Activity for the permissions not yet granted, through a headless fragment
 * that receives the answer, and emits one Permission per name, granted or not.
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(ObservableEmitter<Permission> emitter) {
                List<String> unrequested = new ArrayList<>();
                for (String permission : permissions) {
                    // Permissions revoked by device policy are requested here like any others,
                    // unlike RxPermissions, which emits them as denied without asking.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        emitter.onNext(new Permission(permission, true, false));
                    } else {
                        unrequested.add(permission);
                    }
                }
                if (unrequested.isEmpty()) {
                    emitter.onComplete();
                    return;
                }
                FragmentManager fm = mActivity.getFragmentManager();
                RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(TAG);
                if (fragment == null) {
                    fragment = new RequestFragment();
                    fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
                    fm.executePendingTransactions();
                }
                // A request made while another is still pending replaces its emitter, so the
                // earlier subscriber never gets an answer, unlike RxPermissions, which keeps one
                // subject per permission.
                fragment.emitter = emitter;
                fragment.requestPermissions(unrequested.toArray(new String[0]), REQUEST_CODE);
            }
        });
    }

    /**
     * Headless fragment that receives the Activity's answer to the request.
     */
    public static class RequestFragment extends Fragment {
        ObservableEmitter<Permission> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || emitter == null) {
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                emitter.onNext(new Permission(permissions[i],
                        grantResults[i] == PackageManager.PERMISSION_GRANTED,
                        shouldShowRequestPermissionRationale(permissions[i])));
            }
            emitter.onComplete();
            emitter = null;
        }
    }
}
