/*
 * Shows four power buttons and sends a command string for each press through the listener from
 * getManager(). Three buttons send fixed toggle commands. The fourth alternates between an on and
 * an off command using the tvPowerOn flag, which only this fragment's own presses change.
 */
package com.talralin.remote.anymote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.api.R;
import com.talralin.remote.RemoteManagerListener;

public class AnymotePowerFragment extends AnymoteBaseFragment
{
	private static final String LOG_TAG = AnymoteKeypadFragment.class.getName();
	private View anymotePowerView = null;
	/**
	 * Starts false on every new instance and is set only in onControlClick, so the first press of
	 * that button sends "GoogleTVOn".
	 */
	private boolean tvPowerOn = false;

	public AnymotePowerFragment()
	{
		super();
	}

	public AnymotePowerFragment(RemoteManagerListener manager)
	{
		super(manager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		anymotePowerView = inflater.inflate(R.layout.anymote_power, null);
		super.onCreateView(inflater, (ViewGroup) anymotePowerView, savedInstanceState);

		ImageView avrPowerButton = (ImageView) anymotePowerView.findViewById(R.id.anymote_power_avr_power_button);

		if (avrPowerButton != null)
		{
			avrPowerButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView tvPowerButton = (ImageView) anymotePowerView.findViewById(R.id.anymote_power_television_button);

		if (tvPowerButton != null)
		{
			tvPowerButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView stbButton = (ImageView) anymotePowerView.findViewById(R.id.anymote_power_stb_button);

		if (stbButton != null)
		{
			stbButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		ImageView googleTvButton = (ImageView) anymotePowerView.findViewById(R.id.anymote_power_google_tv_button);

		if (googleTvButton != null)
		{
			googleTvButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		return anymotePowerView;
	}

	public void onControlClick(View v)
	{
		// Each branch compares one id; an id matching none of the four sends nothing.
		if ((R.id.anymote_power_avr_power_button) == v.getId())
		{
			safeSendCommand("ToggleAVRPower");
		}
		else if ((R.id.anymote_power_google_tv_button) == v.getId())
		{
			String command;
			// The flag and the command flip together, so presses go On, Off, On, … whatever the
			// device did with the previous command.
			if(tvPowerOn)
			{
				command = "GoogleTVOff";
				tvPowerOn = false;
			}
			else
			{
				command = "GoogleTVOn";
				tvPowerOn = true;
			}
			safeSendCommand(command);
		}
		else if ((R.id.anymote_power_television_button) == v.getId())
		{
			safeSendCommand("ToggleTVPower");
		}
		else if ((R.id.anymote_power_stb_button) == v.getId())
		{
			safeSendCommand("ToggleSTBPower");
		}
	}

	/**
	 * Drops the command when no manager is available; by then the tvPowerOn flag has already
	 * flipped.
	 */
	public void safeSendCommand(String command)
	{
		if (getManager() != null)
		{
			getManager().safeSendCommand(command);
		}

	}

}
