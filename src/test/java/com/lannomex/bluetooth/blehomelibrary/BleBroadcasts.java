package com.lannomex.bluetooth.blehomelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Records the library's local broadcasts of the tests' tag (or of none, {@link #untagged}), and waits
 * for them while the stand-in devices answer (their answers are handled on threads of the library's own).
 */
public class BleBroadcasts extends BroadcastReceiver {
    public static final String TAG = "_TEST";
    private static final String ERROR = "com.lannomex.ACTION_DEVICE_ERROR";
    private final List<Intent> received = new ArrayList<Intent>();
    private final String tag;

    public BleBroadcasts(String... actions) {
        this(TAG, actions);
    }

    /** For BleEleCloset, whose actions carry no tag. */
    public static BleBroadcasts untagged(String... actions) {
        return new BleBroadcasts("", actions);
    }

    private BleBroadcasts(String tag, String[] actions) {
        this.tag = tag;
        IntentFilter filter = new IntentFilter(ERROR + tag);
        for (String action : actions) {
            filter.addAction("com.lannomex." + action + tag);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The next broadcast of the action, e.g. "ACTION_DEVICE_ERROR"; an unexpected error fails. */
    public Intent next(String action) throws InterruptedException {
        String wanted = "com.lannomex." + action + tag;
        for (int i = 0; i < 3000; i++) {
            for (Intent intent : received) {
                if (intent.getAction().equals(wanted)) {
                    received.remove(intent);
                    return intent;
                }
                if (intent.getAction().equals(ERROR + tag)) {
                    BleError error = intent.getParcelableExtra(ERROR);
                    fail("waiting for " + action + ": error " + error.code + " " + error.getErrorMessage());
                }
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        throw new AssertionError("no " + action);
    }

    /** The next OPERATE_COMPLETED, which must be of the operation callname; its result. */
    public String completed(String callname) throws InterruptedException {
        Intent intent = next("ACTION_DEVICE_OPERATE_COMPLETED");
        assertEquals(callname, intent.getStringExtra("callname"));
        return intent.getStringExtra(callname);
    }

    /** The next error, which must be of this type and code. */
    public void error(int type, int code) throws InterruptedException {
        BleError error = next("ACTION_DEVICE_ERROR").getParcelableExtra("com.lannomex.ACTION_DEVICE_ERROR");
        assertEquals(type, error.type);
        assertEquals(code, error.code);
    }

    /** The code of the next prompt. */
    public int prompt() throws InterruptedException {
        BlePrompt prompt = next("ACTION_DEVICE_OPERATE_PROMPT").getParcelableExtra("com.lannomex.ACTION_DEVICE_OPERATE_PROMPT");
        return prompt.code;
    }
}
