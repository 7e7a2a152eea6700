/*
 * Shows a remote-control keypad and turns each key press into a command string. onCreateView
 * inflates the layout and gives every ImageView found a listener that calls onControlClick.
 * onControlClick maps the clicked view's id to a fixed command string. That string goes to
 * safeSendCommand, which forwards it to the object returned by getManager() from
 * RemoteControlFragment. The only state this class keeps is the inflated root view; any connection
 * state lives behind getManager().
 */
package com.talralin.mobile.remote.directv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.android.mobile.R;
import com.talralin.remote.RemoteControlFragment;
import com.talralin.remote.RemoteManagerListener;

public class DirecTVRemoteFragment extends RemoteControlFragment
{
	/**
	 * Set in onCreateView and used there for findViewById; it is also the view handed back to the
	 * framework.
	 */
	private View direcTVRemoteView = null;

	/**
	 * A public no-argument constructor lets Android re-create the fragment by reflection; this
	 * path gives the base class no RemoteManagerListener.
	 */
	public DirecTVRemoteFragment()
	{
	}

	/**
	 * Hands rml to the RemoteControlFragment constructor; this class keeps no reference to it.
	 */
	public DirecTVRemoteFragment( RemoteManagerListener rml )
	{
		super( rml );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData )
	{

		// The layout is inflated with a null parent; the framework attaches the returned view to
		// its container.
		direcTVRemoteView = inflater.inflate( R.layout.directv_remote, null );

		// Every lookup is null-checked, so a layout that lacks one of these ids simply leaves that
		// key dead instead of throwing.
		ImageView btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTvPowerButton );
		if ( null != btn )
		{
			// Every listener only delegates to onControlClick, so all id-to-command mapping lives
			// in that one method.
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}

		// The directional pad binds here and below: up, down, left and right send DUp, DDown,
		// DLeft and DRight.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVNavigateUp );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}

		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVNavigateDown );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}

		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVNavigateLeft );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVNavigateRight );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}

		// The select key in the middle of the pad sends DOK.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVSelectButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The skip-back key sends REPLAY, and the skip-forward key bound below sends ADVANCE.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVSkipBackButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The stop key sends STOP.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVStopButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVSkipFwdButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The rewind and fast-forward keys send REWIND and FFORWARD.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVRewindButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVFFowardButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The play and pause keys send PLAY and PAUSE.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVPlayButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVPauseButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVStopButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The record key sends RECORD.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVRecordButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The guide, active, list, exit, back, menu and info keys bind from here; their strings
		// are GUIDE, ACTIVE, List, EXIT, BACK, MENU and INFO.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVGuideButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVActiveButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVListButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVExitButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVBackButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVMenuButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVInfoButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The four colour keys send RED, GREEN, YELLOW and BLUE.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVRedButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVGreenButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVYellowButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVBlueButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The volume keys send VUp and VDown, and the mute key sends MUTE.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVVolumeUpButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVVolumeDownButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVMuteButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The channel keys send CUp and CDown; the previous-channel key below sends PREV.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVChannelUpButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVChannelDownButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVPreviousButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The digit keys 1 to 9 and 0 each send their digit as a one-character string, for example
		// "7" for DirecTV7Button.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV1Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV2Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV3Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV4Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV5Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV6Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV7Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV8Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV9Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The dash key sends the word DASH, not a literal "-" character.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVDashButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTV0Button );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}
		// The enter key, bound last, sends ENTER.
		btn = (ImageView) direcTVRemoteView.findViewById( R.id.DirecTVEnterButton );
		if ( null != btn )
		{
			btn.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					onControlClick( v );
				}
			} );
		}

		// Returns the same root that the listeners were bound on.
		return direcTVRemoteView;
	}

	/**
	 * Compares the view id against each key's id in turn, and the first match sends its string.
	 * For example, a tap on DirecTVNavigateLeft fails the first three tests and sends "DLeft". An
	 * id that matches no test sends nothing. The method is public, so it can also be called
	 * directly with any view.
	 */
	public void onControlClick( View view )
	{
		if ( R.id.DirecTvPowerButton == view.getId() )
		{
			// Each command string is passed as written, so case matters. "POWER" and "List" differ
			// in style, and changing either changes what reaches the manager.
			safeSendCommand( "POWER" );
		}
		else if ( R.id.DirecTVNavigateUp == view.getId() )
		{
			safeSendCommand( "DUp" );
		}
		else if ( R.id.DirecTVNavigateDown == view.getId() )
		{
			safeSendCommand( "DDown" );
		}
		else if ( R.id.DirecTVNavigateLeft == view.getId() )
		{
			safeSendCommand( "DLeft" );
		}
		else if ( R.id.DirecTVNavigateRight == view.getId() )
		{
			safeSendCommand( "DRight" );
		}
		else if ( R.id.DirecTVSelectButton == view.getId() )
		{
			// The centre select key maps to DOK, not to ENTER; ENTER belongs to the keypad's enter
			// key.
			safeSendCommand( "DOK" );
		}
		else if ( R.id.DirecTVSkipBackButton == view.getId() )
		{
			safeSendCommand( "REPLAY" );
		}
		else if ( R.id.DirecTVSkipFwdButton == view.getId() )
		{
			safeSendCommand( "ADVANCE" );
		}
		else if ( R.id.DirecTVPlayButton == view.getId() )
		{
			safeSendCommand( "PLAY" );
		}
		else if ( R.id.DirecTVRewindButton == view.getId() )
		{
			safeSendCommand( "REWIND" );
		}
		else if ( R.id.DirecTVFFowardButton == view.getId() )
		{
			safeSendCommand( "FFORWARD" );
		}
		else if ( R.id.DirecTVPauseButton == view.getId() )
		{
			safeSendCommand( "PAUSE" );
		}
		else if ( R.id.DirecTVStopButton == view.getId() )
		{
			safeSendCommand( "STOP" );
		}
		else if ( R.id.DirecTVRecordButton == view.getId() )
		{
			safeSendCommand( "RECORD" );
		}
		else if ( R.id.DirecTVGuideButton == view.getId() )
		{
			safeSendCommand( "GUIDE" );
		}
		else if ( R.id.DirecTVActiveButton == view.getId() )
		{
			safeSendCommand( "ACTIVE" );
		}
		else if ( R.id.DirecTVListButton == view.getId() )
		{
			// "List" is the only word command here in mixed case rather than all capitals.
			safeSendCommand( "List" );
		}
		else if ( R.id.DirecTVExitButton == view.getId() )
		{
			safeSendCommand( "EXIT" );
		}
		else if ( R.id.DirecTVBackButton == view.getId() )
		{
			safeSendCommand( "BACK" );
		}
		else if ( R.id.DirecTVMenuButton == view.getId() )
		{
			safeSendCommand( "MENU" );
		}
		else if ( R.id.DirecTVInfoButton == view.getId() )
		{
			safeSendCommand( "INFO" );
		}
		else if ( R.id.DirecTVRedButton == view.getId() )
		{
			safeSendCommand( "RED" );
		}
		else if ( R.id.DirecTVGreenButton == view.getId() )
		{
			safeSendCommand( "GREEN" );
		}
		else if ( R.id.DirecTVYellowButton == view.getId() )
		{
			safeSendCommand( "YELLOW" );
		}
		else if ( R.id.DirecTVBlueButton == view.getId() )
		{
			safeSendCommand( "BLUE" );
		}
		else if ( R.id.DirecTVVolumeUpButton == view.getId() )
		{
			// Volume and channel commands use a short prefix plus direction: VUp, VDown, CUp,
			// CDown.
			safeSendCommand( "VUp" );
		}
		else if ( R.id.DirecTVVolumeDownButton == view.getId() )
		{
			safeSendCommand( "VDown" );
		}
		else if ( R.id.DirecTVChannelUpButton == view.getId() )
		{
			safeSendCommand( "CUp" );
		}
		else if ( R.id.DirecTVChannelDownButton == view.getId() )
		{
			safeSendCommand( "CDown" );
		}
		else if ( R.id.DirecTVMuteButton == view.getId() )
		{
			safeSendCommand( "MUTE" );
		}
		else if ( R.id.DirecTVPreviousButton == view.getId() )
		{
			// The previous-channel key maps to PREV.
			safeSendCommand( "PREV" );
		}
		else if ( R.id.DirecTVExitButton == view.getId() )
		{
			safeSendCommand( "EXIT" );
		}
		else if ( R.id.DirecTV1Button == view.getId() )
		{
			// The digit commands are bare numerals, so "1" here is the text one, not a numeric
			// code.
			safeSendCommand( "1" );
		}
		else if ( R.id.DirecTV2Button == view.getId() )
		{
			safeSendCommand( "2" );
		}
		else if ( R.id.DirecTV3Button == view.getId() )
		{
			safeSendCommand( "3" );
		}
		else if ( R.id.DirecTV4Button == view.getId() )
		{
			safeSendCommand( "4" );
		}
		else if ( R.id.DirecTV5Button == view.getId() )
		{
			safeSendCommand( "5" );
		}
		else if ( R.id.DirecTV6Button == view.getId() )
		{
			safeSendCommand( "6" );
		}
		else if ( R.id.DirecTV7Button == view.getId() )
		{
			safeSendCommand( "7" );
		}
		else if ( R.id.DirecTV8Button == view.getId() )
		{
			safeSendCommand( "8" );
		}
		else if ( R.id.DirecTV9Button == view.getId() )
		{
			safeSendCommand( "9" );
		}
		else if ( R.id.DirecTVDashButton == view.getId() )
		{
			// The dash key sends the word DASH rather than a symbol.
			safeSendCommand( "DASH" );
		}
		else if ( R.id.DirecTV0Button == view.getId() )
		{
			safeSendCommand( "0" );
		}
		else if ( R.id.DirecTVEnterButton == view.getId() )
		{
			// ENTER is the last mapping in the chain.
			safeSendCommand( "ENTER" );
		}
	}
	
	/**
	 * Every key press funnels through this method. If getManager() returns null, the command is
	 * dropped without logging or queueing.
	 */
	private void safeSendCommand( String command )
	{
		if ( null != getManager() )
		{
			// Delivery, and any handling of send errors, is up to the manager's own
			// safeSendCommand.
			getManager().safeSendCommand( command );
		}
	}

}
