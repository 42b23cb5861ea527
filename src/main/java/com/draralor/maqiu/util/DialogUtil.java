/*
 * Builds the app's two dialogs: a progress dialog with the loading text, which the caller must
 * show and dismiss itself, and an error alert that is shown at once.
 */
package com.draralor.maqiu.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.draralor.maqiu.R;

/**
 * The loading dialog shown while a service call runs, and the error dialog of the remark screens.
 */
public class DialogUtil {

	public static Dialog getLoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getResources().getString(R.string.loading));
		return dialog;
	}

	public static void dialogWithErrorMsg(Context context, String msg) {
		// The title is always the app name, and the positive button has no listener, so a tap only
		// closes the alert.
		new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(msg)
				.setPositiveButton(R.string.yes_tip, null).create().show();
	}
}
