package com.talralin.android.mobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.talralin.android.utility.UIHelpers;

/**
 * Dialog helpers of the phone app: alerts and the one loading dialog.
 */
public class UIUtils {

	private static ProgressDialog loadingDialog;

	/** An alert with an OK button. */
	public static void showDialog(Activity activity, int titleId, int messageId) {
		UIHelpers.showDialog(activity, titleId, messageId);
	}

	/** Shows a loading dialog with the message, replacing one that is showing. */
	public static void setLoadingDialog(Context context, String message) {
		dismissLoadingDialog();
		loadingDialog = ProgressDialog.show(context, null, message, true);
	}

	/** Closes the loading dialog, if one is showing. */
	public static void dismissLoadingDialog() {
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Its window is already gone with its activity.
			}
			loadingDialog = null;
		}
	}
}
