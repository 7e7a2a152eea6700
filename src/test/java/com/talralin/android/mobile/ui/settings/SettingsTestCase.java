package com.talralin.android.mobile.ui.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.talralin.android.mobile.MobileTestCase;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.MainViewActivity;
import com.talralin.android.mobile.ui.PlatformTabHost;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.android.mobile.utility.ViewHelpers;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screens as the main screen's menu opens them, signed in as the stand-in's demo user on Wi-Fi.
 */
@Config(shadows = { PlatformTabHost.class, PlatformTabHost.Spec.class })
public abstract class SettingsTestCase extends MobileTestCase
{
	protected MainViewActivity main;

	@Before
	public void onWifiOrientationNotChosen()
	{
		ReflectionHelpers.setStaticField(ViewHelpers.class, "preferredOrientationSet", false);
		ViewHelpers.windowRect = null;
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Opens the main screen as loading does and its menu, and returns the menu. */
	protected View openMenu()
	{
		show(LoadModal.class, new Intent());
		main = show(MainViewActivity.class, assertStarts(MainViewActivity.class));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		return ViewHelpers.getPopUp().getContentView();
	}

	/** Taps the menu's button and returns what it starts. */
	protected Intent fromMenu(int button)
	{
		openMenu().findViewById(button).performClick();
		return nextStarted();
	}

	/** Signs the demo user in and opens the settings hub from the menu. */
	protected SettingActivity hub() throws Exception
	{
		signIn();
		return show(SettingActivity.class, fromMenu(R.id.setting_new_button));
	}

	/** Opens the hub's entry and the screen it starts. */
	protected <T extends Activity> T openSetting(int entry, Class<T> screen) throws Exception
	{
		click(hub(), entry);
		return show(screen, assertStarts(screen));
	}

	/** The list's row at the position, as its adapter makes it. */
	protected static View row(ListView list, int position)
	{
		idleUntil("row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the button of the dialog shown last. */
	protected static void answer(int button)
	{
		idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
	}
}
