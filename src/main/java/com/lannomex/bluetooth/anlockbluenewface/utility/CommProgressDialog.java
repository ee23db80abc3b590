/*
 * A Dialog whose only content is the comm_progress_dialog layout; createDialog builds it and the
 * chainable setMessage fills its text.
 */
package com.lannomex.bluetooth.anlockbluenewface.utility;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.R;

/**
 * 带文字的等待对话框
 */
public class CommProgressDialog extends Dialog {

	public CommProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * @param theme 对话框主题，0为默认主题
	 */
	public static CommProgressDialog createDialog(Context context, int theme) {
		CommProgressDialog dialog = new CommProgressDialog(context, theme);
		dialog.setContentView(R.layout.comm_progress_dialog);
		return dialog;
	}

	public CommProgressDialog setMessage(String strMessage) {
		// findViewById finds txtprogressmsg only after createDialog has set the layout; on a
		// dialog made with the bare constructor it returns null and setText throws.
		TextView tvMsg = (TextView) findViewById(R.id.txtprogressmsg);
		tvMsg.setText(strMessage);
		return this;
	}
}
