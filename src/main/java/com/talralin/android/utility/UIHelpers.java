package com.talralin.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;

/**
 * Dialog, title and view-tree helpers shared by both apps.
 */
public class UIHelpers
{
	public static void showDialog(Context context, int titleId, int messageId)
	{
		showDialog(context, titleId, context.getString(messageId));
	}

	/**
	 * An alert with an OK button, shown on the UI thread when the context is an activity.
	 */
	public static void showDialog(final Context context, final int titleId, final String message)
	{
		Runnable show = new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(context).setTitle(titleId).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		};
		if (context instanceof Activity)
		{
			((Activity) context).runOnUiThread(show);
		}
		else
		{
			show.run();
		}
	}

	/**
	 * The series name when there is one, else the program's title, else "".
	 */
	public static String determineBestShowName(String seriesName, Program program)
	{
		if (!TextHelpers.isNullOrEmpty(seriesName))
		{
			return seriesName;
		}
		if (program != null && !TextHelpers.isNullOrEmpty(program.Title))
		{
			return program.Title;
		}
		return "";
	}

	public static String determineBestShowName(Series series, Program program)
	{
		return determineBestShowName(series != null ? series.Name : null, program);
	}

	/**
	 * As the two-argument form, falling back to the airing's own program title.
	 */
	public static String determineBestShowName(String seriesName, Program program, Airing airing)
	{
		String name = determineBestShowName(seriesName, program);
		if (name.length() == 0 && airing != null && airing.ProgramTitle != null)
		{
			return airing.ProgramTitle;
		}
		return name;
	}

	/**
	 * Depth-first search of the view and its descendants for the id; null when none has it.
	 */
	public static View recursiveFindView(View view, int id)
	{
		if (view == null)
		{
			return null;
		}
		if (view.getId() == id)
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				View found = recursiveFindView(group.getChildAt(i), id);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * True when the view sits anywhere below parent in the view tree.
	 */
	public static boolean getIsViewAChildOf(ViewGroup parent, View view)
	{
		if (parent == null || view == null)
		{
			return false;
		}
		for (ViewParent p = view.getParent(); p != null; p = p.getParent())
		{
			if (p == parent)
			{
				return true;
			}
		}
		return false;
	}
}
