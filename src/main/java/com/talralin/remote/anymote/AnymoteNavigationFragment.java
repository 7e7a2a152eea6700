/*
 * Shows a directional pad with select and paging buttons and sends a command string for each press
 * through the listener from getManager(). onCreateView inflates the layout and attaches a click
 * listener to each of the seven controls that exists. Every listener calls onControlClick, which
 * maps the view id to its command. Nothing is sent before onCreateView has wired the controls, or
 * when no manager is available.
 */
package com.talralin.remote.anymote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.api.R;
import com.talralin.remote.RemoteManagerListener;

public class AnymoteNavigationFragment extends AnymoteBaseFragment
{
	private View anymoteNavigationView = null;

	public AnymoteNavigationFragment()
	{
		super();
	}

	public AnymoteNavigationFragment(RemoteManagerListener manager)
	{
		super(manager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData)
	{
		// With a null parent the root is not attached here; the framework attaches the returned
		// view.
		anymoteNavigationView = inflater.inflate(R.layout.anymote_navigation, null);
		super.onCreateView(inflater, (ViewGroup) anymoteNavigationView, savedInstanceData);

		// The cast must match the view type in the layout, or it throws ClassCastException here.
		ImageView upNavButton = (ImageView) anymoteNavigationView.findViewById(R.id.anymote_nav_up);

		// A missing id yields null, and that control is left unwired.
		if (upNavButton != null)
		{
			upNavButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView downNavButton = (ImageView) anymoteNavigationView.findViewById(R.id.anymote_nav_down);

		if (downNavButton != null)
		{
			downNavButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView leftNavButton = (ImageView) anymoteNavigationView.findViewById(R.id.anymote_nav_left);

		if (leftNavButton != null)
		{
			leftNavButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView rightNavButton = (ImageView) anymoteNavigationView.findViewById(R.id.anymote_nav_right);

		if (rightNavButton != null)
		{
			rightNavButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView selectNavButton = (ImageView) anymoteNavigationView.findViewById(R.id.anymote_nav_select);

		if (selectNavButton != null)
		{
			selectNavButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView pageUpNavButton = (ImageView) anymoteNavigationView.findViewById(R.id.anymote_nav_page_up);

		if (pageUpNavButton != null)
		{
			pageUpNavButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView pageDownNavButton = (ImageView) anymoteNavigationView.findViewById(R.id.anymote_nav_page_down);

		if (pageDownNavButton != null)
		{
			pageDownNavButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		return anymoteNavigationView;
	}

	/**
	 * Drops the command when getManager() returns null.
	 */
	private void safeSendCommand(String command)
	{
		if (getManager() != null)
		{
			getManager().safeSendCommand(command);
		}

	}

	/**
	 * Maps the seven ids to their commands: for example, the select control sends "DOK" and page
	 * down sends "PageDown". An id matching none of them sends nothing. The method is public, so a
	 * caller can pass a view to act as a press.
	 */
	public void onControlClick(View v)
	{
		if (v.getId() == R.id.anymote_nav_up)
		{
			safeSendCommand("DUp");
		}
		else if (v.getId() == R.id.anymote_nav_down)
		{
			safeSendCommand("DDown");
		}
		else if (v.getId() == R.id.anymote_nav_left)
		{
			safeSendCommand("DLeft");
		}
		else if (v.getId() == R.id.anymote_nav_right)
		{
			safeSendCommand("DRight");
		}
		else if (v.getId() == R.id.anymote_nav_select)
		{
			safeSendCommand("DOK");
		}
		else if (v.getId() == R.id.anymote_nav_page_up)
		{
			safeSendCommand("PageUp");
		}
		else if (v.getId() == R.id.anymote_nav_page_down)
		{
			safeSendCommand("PageDown");
		}

	}
}
