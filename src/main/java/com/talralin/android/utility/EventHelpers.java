package com.talralin.android.utility;

import android.view.View;
import android.view.ViewGroup;

/**
 * Hooks one listener onto a view and all its descendants.
 */
public class EventHelpers
{
	public static void recursiveHookOnKeyListener(View view, View.OnKeyListener listener)
	{
		view.setOnKeyListener(listener);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				recursiveHookOnKeyListener(group.getChildAt(i), listener);
			}
		}
	}

	public static void recursiveHookOnClick(View view, View.OnClickListener listener)
	{
		view.setOnClickListener(listener);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				recursiveHookOnClick(group.getChildAt(i), listener);
			}
		}
	}
}
