package com.talralin.android.mobile.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep the tabs out of the TabWidget; with these the
 * platform's TabHost runs as on a device.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class Spec
	{
	}
}
