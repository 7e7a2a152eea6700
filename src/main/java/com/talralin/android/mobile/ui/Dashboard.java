package com.talralin.android.mobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.talralin.android.api.datacleanser.DataCleaner;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.mobile.utility.ViewHelpers;

/**
 * Base of the phone app's screens. It fixes the preferred orientation first, then shows the
 * layout that getMainViewId names as mMainView. Back leaves only when canLeaveActivity allows it.
 */
public abstract class Dashboard extends FragmentActivity implements DataCleaner {

	/** The preferred orientation (0 landscape, 1 portrait), set before getMainViewId is called. */
	protected int mPreferredActivityOrientation;

	/** The screen's own view, inflated from getMainViewId. */
	protected ViewGroup mMainView;

	/** The layout of the screen's own view. */
	protected abstract int getMainViewId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPreferredActivityOrientation = ViewHelpers.preferredOrientation(this);
		mMainView = (ViewGroup) getLayoutInflater().inflate(getMainViewId(), null);
		setContentView(mMainView);
	}

	/**
	 * Layouts' &lt;fragment&gt; tags make support fragments: the support library makes them only
	 * here, where newer platforms would hand them to the platform's own fragments first.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	/**
	 * Whether back may leave this screen now. A screen with unsaved changes returns false and
	 * leaves by itself later.
	 */
	protected boolean canLeaveActivity() {
		return true;
	}

	@Override
	public void onBackPressed() {
		if (canLeaveActivity()) {
			super.onBackPressed();
		}
	}

	/** Screens keep no cached data of their own unless they override this. */
	@Override
	public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
	}
}
