package com.talralin.android.mobile.ui.modal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.talralin.android.mobile.utility.ViewHelpers;

/**
 * Abstract Modal class to set up and retrieve Modal events
 */
abstract class Modal extends Activity {

	static final String LOG_TAG = Modal.class.getName();

	/**
	 * Shared by all modals. Until setContext is called, displayModal always returns true and
	 * TextModal stores no preference.
	 */
	protected static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewHelpers.preferredOrientation(this);
	}

	/**
	 * 
	 * @param appContext
	 *            application context
	 */
	public static void setContext(Context appContext) {

		mContext = appContext;
	}

	/**
	 * 
	 * @return boolean false if the user chose to hide the Modal with the
	 *         given Id, true otherwise
	 */
	public static boolean displayModal(int Id) {

		// Shows by default. Only a stored true under this Id's key hides the modal.
		boolean displayBoolean = true;
		if (mContext != null) {
			String key = getKey(Id);
			SharedPreferences settings = mContext.getSharedPreferences(
					"btvmodal", 0);
			if (settings.contains(key)) {
				if (settings.getBoolean(key, false)) {
					displayBoolean = false;
				}
				else {
					displayBoolean = true;
				}
			}
		}

		return displayBoolean;
	}

	/**
	 * 
	 * @param Id
	 *            Id associated with a Modal
	 * @return preference key for the Modal
	 */
	protected static String getKey(int Id) {

		// For example, Id 7 gives "hide-modal-7".
		return String.format("hide-modal-%d", Id);
	}

}
