/*
 * Shows two-button confirmation dialogs, from text or from resource ids, and returns once the
 * dialog is shown; the chosen button's listener runs later.
 */
package com.lannomex.bluetooth.anlockbluenewface.UpdateApk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Confirmation dialogs of the app update: a title, a message, an OK and a cancel button. A null
 * listener just closes the dialog.
 */
public class DialogHelper {

    public static void Confirm(Context ctx, CharSequence title, CharSequence message,
                               CharSequence okText, DialogInterface.OnClickListener okListener,
                               CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
        // ctx must be able to show a window, such as an Activity, and this must run on the UI
        // thread.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .show();
    }

    /**
     * Each id is resolved with getText, so styled string resources keep their styling, and the
     * call goes on to the CharSequence overload. An unknown id throws Resources.NotFoundException.
     */
    public static void Confirm(Context ctx, int titleId, int messageId,
                               int okTextId, DialogInterface.OnClickListener okListener,
                               int cancelTextId, DialogInterface.OnClickListener cancelListener) {
        Confirm(ctx, ctx.getText(titleId), ctx.getText(messageId), ctx.getText(okTextId), okListener,
                ctx.getText(cancelTextId), cancelListener);
    }
}
