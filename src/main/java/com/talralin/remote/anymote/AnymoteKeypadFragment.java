/*
 * Shows a ten-digit keypad and turns each digit press into a command string sent through the
 * listener that getManager() returns. onCreateView inflates the layout and attaches one click
 * listener to each digit button. Every listener calls onControlClick, which matches the clicked
 * view's id against the ten button ids, logs the press and calls safeSendCommand with the digit as
 * text. The listeners exist only after onCreateView has run, and a press is dropped when no
 * manager is available.
 */
package com.talralin.remote.anymote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talralin.api.R;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteManagerListener;

public class AnymoteKeypadFragment extends AnymoteBaseFragment
{
	/**
	 * Tag for the verbose press logs written in onControlClick.
	 */
	private static final String LOG_TAG = AnymoteKeypadFragment.class.getName();
	private View anymoteKeypadView = null;

	/**
	 * Public no-argument constructor, which Android needs when it re-creates a fragment.
	 */
	public AnymoteKeypadFragment()
	{
		super();
	}

	/**
	 * Constructor used by AnymoteRemoteManager, which passes its listener on to the base class.
	 */
	public AnymoteKeypadFragment(RemoteManagerListener manager)
	{
		super(manager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating with a null parent leaves the root unattached; the framework attaches the view
		// this method returns.
		anymoteKeypadView = inflater.inflate(R.layout.anymote_keypad, null);
		// The inflated root, not the framework's container, is passed to the base class. The base
		// return value is ignored, so this fragment's own root is what gets shown.
		super.onCreateView(inflater, (ViewGroup) anymoteKeypadView, savedInstanceState);

		Button anymote1Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_1_button);

		// Each lookup is null-checked, so a layout without one of the digit ids just loses that
		// button instead of throwing NullPointerException.
		if (anymote1Button != null)
		{
			anymote1Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote2Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_2_button);

		if (anymote2Button != null)
		{
			anymote2Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote3Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_3_button);

		if (anymote3Button != null)
		{
			anymote3Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote4Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_4_button);

		if (anymote4Button != null)
		{
			anymote4Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote5Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_5_button);

		if (anymote5Button != null)
		{
			anymote5Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote6Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_6_button);

		if (anymote6Button != null)
		{
			anymote6Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote7Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_7_button);

		if (anymote7Button != null)
		{
			anymote7Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote8Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_8_button);

		if (anymote8Button != null)
		{
			anymote8Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote9Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_9_button);

		if (anymote9Button != null)
		{
			anymote9Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		Button anymote0Button = (Button) anymoteKeypadView.findViewById(R.id.anymote_0_button);

		if (anymote0Button != null)
		{
			anymote0Button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		return anymoteKeypadView;
	}

	/**
	 * Forwards to the manager when one exists; with no manager the command is dropped without an
	 * error or a log entry.
	 */
	private void safeSendCommand(String command)
	{
		if (getManager() != null)
		{
			getManager().safeSendCommand(command);
		}

	}

	/**
	 * Shared handler for all ten digit buttons. Ids are compared in turn and the first match wins,
	 * so a tap on the 7 button logs "7 button pressed" and sends "7". A view whose id matches none
	 * of the ten does nothing.
	 */
	private void onControlClick(View v)
	{
		if (v.getId() == R.id.anymote_1_button)
		{
			Logger.Log.v(LOG_TAG, "1 button pressed");
			safeSendCommand("1");
		}
		else if (v.getId() == R.id.anymote_2_button)
		{
			Logger.Log.v(LOG_TAG, "2 button pressed");
			safeSendCommand("2");
		}
		else if (v.getId() == R.id.anymote_3_button)
		{
			Logger.Log.v(LOG_TAG, "3 button pressed");
			safeSendCommand("3");
		}
		else if (v.getId() == R.id.anymote_4_button)
		{
			Logger.Log.v(LOG_TAG, "4 button pressed");
			safeSendCommand("4");
		}
		else if (v.getId() == R.id.anymote_5_button)
		{
			Logger.Log.v(LOG_TAG, "5 button pressed");
			safeSendCommand("5");
		}
		else if (v.getId() == R.id.anymote_6_button)
		{
			Logger.Log.v(LOG_TAG, "6 button pressed");
			safeSendCommand("6");
		}
		else if (v.getId() == R.id.anymote_7_button)
		{
			Logger.Log.v(LOG_TAG, "7 button pressed");
			safeSendCommand("7");
		}
		else if (v.getId() == R.id.anymote_8_button)
		{
			Logger.Log.v(LOG_TAG, "8 button pressed");
			safeSendCommand("8");
		}
		else if (v.getId() == R.id.anymote_9_button)
		{
			Logger.Log.v(LOG_TAG, "9 button pressed");
			safeSendCommand("9");
		}
		else if (v.getId() == R.id.anymote_0_button)
		{
			Logger.Log.v(LOG_TAG, "0 button pressed");
			safeSendCommand("0");
		}
	}
}
