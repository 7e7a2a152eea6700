/*
 * Shows views in focusable popups sized from the window rectangle cached at construction. Each
 * display method builds its view and passes it to showPopUp. showPopUp stores a new PopupWindow in
 * ViewHelpers and makes a touch outside the popup dismiss it. It then shows the popup offset
 * horizontally by the cached width minus a right margin and vertically by the title bar height.
 */
package com.talralin.android.mobile.ui.xlarge;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talralin.android.mobile.ui.DashboardItem;
import com.talralin.android.mobile.ui.settings.SettingView;
import com.talralin.android.mobile.utility.ViewHelpers;

public class PopUpView {

	private int width;
	private Activity mActivity;
	private int height;

	public PopUpView(Activity activity) {
		mActivity = activity;

		// Only right and bottom are kept, so the rectangle is treated as starting at 0,0.
		Rect window = ViewHelpers.getWindowRect();
		width = window.right;
		height = window.bottom;
	}

	public void displaySettingPopup() {
		SettingView page = new SettingView(mActivity);
		// The size is passed in the units returned by widthDP and heightDP, while the margin stays
		// in raw pixels from width().
		showPopUp(page, widthDP(), heightDP(), width());
	}

	public void displayDropDownPopup() {
		DashboardItem view = new DashboardItem(mActivity);
		// This first popup only supplies getWidth for the margin; showPopUp then stores a new
		// popup in its place.
		ViewHelpers
				.setPopUp(new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true));
		showPopUp(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewHelpers.getPopUp().getWidth());
	}

	private void showPopUp(View view, int width, int height, int rightMargin) {

		ViewHelpers.setPopUp(new PopupWindow(view, width, height, true));

		ViewHelpers.getPopUp().setBackgroundDrawable(new BitmapDrawable());
		ViewHelpers.getPopUp().setOutsideTouchable(true);

		// Close the popup when the user touches outside of it
		ViewHelpers.getPopUp().setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An outside touch dismisses the popup and consumes the event; every other touch
				// returns false and passes through.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					ViewHelpers.getPopUp().dismiss();
					return true;
				}
				return false;
			}
		});

		// For the settings popup with a cached width of 1280 and a preferred orientation other
		// than 1, width() is 512, so x is 768.
		int x = ((this.width - rightMargin));
		int y = ViewHelpers.getTitleBarHeight();

		ViewHelpers.getPopUp().showAsDropDown(view, x, y);
	}

	private int height() {
		// The usable height leaves out the title bar and the status bar.
		return height - ViewHelpers.getTitleBarHeight()
				- ViewHelpers.getStatusBarHeight();
	}

	private int heightDP() {
		return ViewHelpers.getDP(mActivity, height());
	}

	private int width() {
		// Returns the full cached width when getPreferredOrientation returns 1, otherwise 40
		// percent of it truncated; for example, 1280 gives 512.
		return (ViewHelpers.getPreferredOrientation() == 1) ? width
				: (int) (width * 0.4);
	}

	private int widthDP() {
		return ViewHelpers.getDP(mActivity, width());
	}
}
