package com.talralin.android.mobile;

import android.app.Application;
import android.widget.Button;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.ui.modal.WebModal;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.ui.RemoteNavigation;

/**
 * The phone app's Application: starts the API client and the shared singletons, and keeps the
 * app-wide choices (Facebook option, the menu buttons).
 */
public class TalraLinApplication extends Application {

	private static final String LOG_TAG = TalraLinApplication.class.getName();

	private boolean mFacebook;
	private Button mSettingButton;
	private Button mSearchButton;
	private int mSelectedMenu;
	private RemoteNavigation mRemoteNavigation;

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.Log.v(LOG_TAG, "onCreate");
		TalraLinClient.init(this);
		BtvUtils.setContext(this);
		// The modals' "don't show again" choices are stored with the application context.
		WebModal.setContext(this);
	}

	/** Whether the user chose to use the app with Facebook. */
	public boolean isFacebook() {
		return mFacebook;
	}

	public void setFacebook(boolean facebook) {
		mFacebook = facebook;
	}

	public Button getSettingButton() {
		return mSettingButton;
	}

	public void setSettingButton(Button settingButton) {
		mSettingButton = settingButton;
	}

	public Button getSearchButton() {
		return mSearchButton;
	}

	public void setSearchButton(Button searchButton) {
		mSearchButton = searchButton;
	}

	/**
	 * Records the menu entry chosen by its button id. Only the settings and search buttons are menu
	 * entries: for any other id nothing is recorded and false is returned.
	 */
	public boolean setSelectedMenu(int id) {
		boolean isMenu = (mSettingButton != null && mSettingButton.getId() == id)
				|| (mSearchButton != null && mSearchButton.getId() == id);
		if (isMenu) {
			mSelectedMenu = id;
		}
		return isMenu;
	}

	/**
	 * The remote screen's navigation bar, brought in line with the active device first: its
	 * buttons while remotes are enabled, otherwise only the generic remotes. Null until the remote
	 * screen has made one.
	 */
	public RemoteNavigation getRemoteNavigation() {
		if (mRemoteNavigation != null) {
			NetworkDevice device = BtvUtils.getRemoteManager(this).get_activeDevice();
			if (device != null && TalraLinClient.getInstance().remotesEnabled()) {
				device.getRemoteUIActivity().updateNavigation(mRemoteNavigation);
			} else {
				mRemoteNavigation.resetNavigation(true, null);
			}
		}
		return mRemoteNavigation;
	}

	public void setRemoteNavigation(RemoteNavigation remoteNavigation) {
		mRemoteNavigation = remoteNavigation;
	}
}
