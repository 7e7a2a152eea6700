/*
 * Builds a row of tab buttons inside the given LinearLayout and highlights one at a time.
 * resetNavigation clears the row and adds a highlighted Gesture button, an optional Keyboard
 * button and one button per title, each one third of the window width. Every button takes the
 * listener held by setBaseOnClickListener at the moment it is made, so that setter has to come
 * before resetNavigation. setSelectedButton compares labels, so buttons with the same text are
 * highlighted together.
 */
package com.talralin.android.mobile.ui.introexperience;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.utility.ViewHelpers;

import java.util.List;

public class TabNavigation {
	private static final String LOG_TAG = TabNavigation.class.getName();

	public TabNavigation(final Context context,
						 final View.OnClickListener onClickListener, final LinearLayout container) {
		mContainer = container;
		Logger.Log.v(LOG_TAG, "TabNavigation constructor, context = %s", context);
		mContext = context;
	}

	public void resetNavigation(boolean supportKeyboard, List<String> buttonTitles, String selectedTab) {
		mContainer.removeAllViews();
		// Always begin with the gesture button
		createButton("Gesture", true);

		if (supportKeyboard) {
			createButton("Keyboard");
		}

		// A null list leaves only the fixed buttons.
		if (buttonTitles == null) {
			return;
		}

		for (int i = 0; i < buttonTitles.size(); i++) {
			createButton(buttonTitles.get(i));
		}
	}

	public void setSelectedButton(final View v) {
		if (!(v instanceof Button)) {
			return;
		}

		Button button = (Button)v;

		for (int i = 0; i < mContainer.getChildCount(); i++) {
			View v2 = mContainer.getChildAt(i);

			if (!(v2 instanceof Button)) {
				continue;
			}

			Button b2 = (Button)v2;

			if (button.getText().equals(b2.getText())) {
				b2.setBackgroundColor(0xFF616460);
			}
			else {
				// Normal color
				b2.setBackgroundColor(0);
			}

			b2.invalidate();
		}
	}

	public void setContext(final Context context) {
		mContext = context;
	}

	public void setBaseOnClickListener(final View.OnClickListener onClickListener) {
		mBaseOnClickListener = onClickListener;
	}

	protected void createButton(final String title) {
		createButton(title, false);
	}

	protected void createButton(final String title, final boolean isSelected) {
		// With no context no button is made, so the row ends up one button short.
		if (mContext == null) {
			Logger.Log.v(LOG_TAG, "createButton, null context! How did we get here?");
			return;
		}

		Button button = new Button(mContext);

		button.setText(title);
		button.setBackgroundColor(isSelected ? 0xFF616460 : 0);
		button.setTextColor(0xFFFFFFFF);
		button.setOnClickListener(mBaseOnClickListener);
		// For example a window 900 px wide gives buttons 300 px wide; integer division drops any
		// remainder.
		int widthval = ViewHelpers.getWindowRect().right/3;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthval, LinearLayout.LayoutParams.FILL_PARENT);

		button.setLayoutParams(params);

		mContainer.addView(button);
	}

	private Context mContext;
	private View.OnClickListener mBaseOnClickListener;
	protected LinearLayout mContainer;

}
