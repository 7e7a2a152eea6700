/*
 * Builds an on-screen TV remote out of image buttons and turns each tap into a named command
 * string for a remote manager. onCreateView inflates the layout and attaches one forwarding
 * listener to every button it finds. A tap reaches onControlClick, which matches the tapped view's
 * id against the layout ids in a fixed order and picks one command string. safeSendCommand then
 * passes that string on through getManager() from RemoteControlFragment, but only when that call
 * returns non-null. Apart from the log tag, the only state kept here is the inflated root view,
 * which each onCreateView call replaces.
 */
package com.talralin.mobile.remote.samsung;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.android.mobile.R;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteControlFragment;
import com.talralin.remote.RemoteManagerListener;

public class SamsungRemoteFragment extends RemoteControlFragment {


	/**
	 * Fully qualified class name, e.g. "com.talralin.mobile.remote.samsung.SamsungRemoteFragment".
	 */
	private static final String LOG_TAG = SamsungRemoteFragment.class.getName();

	/**
	 * Passes no manager, so getManager() may return null for this instance; in that case
	 * safeSendCommand drops every click instead of throwing. Android also uses a public
	 * no-argument constructor when it recreates a fragment, which is why this one has to exist
	 * alongside the other.
	 */
	public SamsungRemoteFragment() {
		Logger.Log.v(LOG_TAG, "default constructor");
	}

	/**
	 * Hands the listener to RemoteControlFragment, where getManager() later reads it. Unlike the
	 * no-argument constructor, this one logs nothing.
	 */
	public SamsungRemoteFragment(RemoteManagerListener manager) {
		super(manager);
	}

	/**
	 * Root of the inflated remote layout. It stays null until the first onCreateView and is
	 * overwritten on each later call. Every button lookup below searches under this view, so it
	 * must be set before any findViewById call.
	 */
	private View _samsungRemoteView = null;
	
	/**
	 * Runs in two steps: inflate the layout, then wire the buttons. Each block looks up one id,
	 * skips it when the layout lacks that id, and attaches a listener that forwards the tapped
	 * view to onControlClick. The method returns the same root it stored in _samsungRemoteView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceData) {

		// Inflating with a null parent means the root's XML layout parameters are not resolved
		// against container. container itself is never used here; the returned view is handed back
		// to the fragment framework to place.
		_samsungRemoteView = inflater.inflate(R.layout.samsung_remote, null);

		// The cast throws ClassCastException if the layout gives this id to a view that is not an
		// ImageView. Each lookup below relies on the same assumption.
		ImageView samsungPowerButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungPowerButton);
		// A missing id returns null from findViewById. This guard, repeated for every button, lets
		// one method serve a layout that omits some buttons without crashing.
		if (samsungPowerButton != null) {
			// Every listener forwards the tapped view itself rather than a fixed command. The
			// choice of command is therefore made only in onControlClick, by the view's id, so all
			// the listeners behave the same.
			samsungPowerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Navigate Up
		ImageView samsungNavigateUp = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungNavigateUp);
		// The four direction buttons and Select below use the same pattern. In onControlClick they
		// map to "DUp", "DDown", "DLeft", "DRight" and "DOK".
		if (samsungNavigateUp != null) {
			samsungNavigateUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Navigate Down
		ImageView samsungNavigateDown = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungNavigateDown);
		if (samsungNavigateDown != null) {
			samsungNavigateDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Navigate Left
		ImageView samsungNavigateLeft = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungNavigateLeft);
		if (samsungNavigateLeft != null) {
			samsungNavigateLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Navigate Right
		ImageView samsungNavigateRight = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungNavigateRight);
		if (samsungNavigateRight != null) {
			samsungNavigateRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Select
		ImageView samsungSelectButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungSelectButton);
		if (samsungSelectButton != null) {
			samsungSelectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		
		// Hot Apps
		ImageView samsungHotAppsButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungHotAppsButton);
		if (samsungHotAppsButton != null) {
			samsungHotAppsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Stop
		ImageView samsungStopButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungStopButton);
		if (samsungStopButton != null) {
			samsungStopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// MTS
		ImageView samsungMTSButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungMTSButton);
		// Sends "MTS" when tapped; the string is passed on exactly as written.
		if (samsungMTSButton != null) {
			samsungMTSButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Rewind
		ImageView samsungRewindButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungRewindButton);
		// The transport buttons (rewind, fast forward, play, pause, stop, record) each get a
		// matching uppercase command string in onControlClick.
		if (samsungRewindButton != null) {
			samsungRewindButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Fast Foward
		ImageView samsungFFowardButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungFFowardButton);
		if (samsungFFowardButton != null) {
			samsungFFowardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Play
		ImageView samsungPlayButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungPlayButton);
		if (samsungPlayButton != null) {
			samsungPlayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Pause
		ImageView samsungPauseButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungPauseButton);
		if (samsungPauseButton != null) {
			samsungPauseButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
	
		// Stop
		ImageView samsungStopButton2 = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungStopButton);
		if (samsungStopButton2 != null) {
			samsungStopButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Record
		ImageView samsungRecordButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungRecordButton);
		if (samsungRecordButton != null) {
			samsungRecordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Internet
		ImageView samsungInternetButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungInternetButton);
		if (samsungInternetButton != null) {
			samsungInternetButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Channel List
		ImageView samsungChListButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungChListButton);
		if (samsungChListButton != null) {
			samsungChListButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Return
		ImageView samsungReturnButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungReturnButton);
		if (samsungReturnButton != null) {
			samsungReturnButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Exit
		ImageView samsungExitButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungExitButton);
		if (samsungExitButton != null) {
			samsungExitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Content
		ImageView samsungContentButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungContentButton);
		if (samsungContentButton != null) {
			samsungContentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Menu
		ImageView samsungMenuButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungMenuButton);
		if (samsungMenuButton != null) {
			samsungMenuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Info
		ImageView samsungInfoButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungInfoButton);
		if (samsungInfoButton != null) {
			samsungInfoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Red
		ImageView samsungRedButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungRedButton);
		// The four colour buttons do not send colour names. Red, green, yellow and blue map to
		// "ALPHA_A", "ALPHA_B", "ALPHA_C" and "ALPHA_D" in that order.
		if (samsungRedButton != null) {
			samsungRedButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Green
		ImageView samsungGreenButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungGreenButton);
		if (samsungGreenButton != null) {
			samsungGreenButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Yellow
		ImageView samsungYellowButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungYellowButton);
		if (samsungYellowButton != null) {
			samsungYellowButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Blue
		ImageView samsungBlueButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungBlueButton);
		if (samsungBlueButton != null) {
			samsungBlueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Volume Up
		ImageView samsungVolumeUpButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungVolumeUpButton);
		// The volume, mute and channel buttons send mixed-case strings ("VUp", "VDown", "Mute",
		// "CUp", "CDown"). The case is kept as written when the string reaches the manager.
		if (samsungVolumeUpButton != null) {
			samsungVolumeUpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Volume Down
		ImageView samsungVolumeDownButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungVolumeDownButton);
		if (samsungVolumeDownButton != null) {
			samsungVolumeDownButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		// Mute
		ImageView samsungMuteButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungMuteButton);
		if (samsungMuteButton != null) {
			samsungMuteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Channel Up
		ImageView samsungChannelUpButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungChannelUpButton);
		if (samsungChannelUpButton != null) {
			samsungChannelUpButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Channel Down
		ImageView samsungChannelDownButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungChannelDownButton);
		if (samsungChannelDownButton != null) {
			samsungChannelDownButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// P button
		ImageView samsungMediaPButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungMediaPButton);
		if (samsungMediaPButton != null) {
			samsungMediaPButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 1 button
		ImageView samsung1Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung1Button);
		// The ten digit buttons are wired one by one. Each sends its own digit as a one-character
		// string, so "1" through "9" and "0".
		if (samsung1Button != null) {
			samsung1Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 2 button
		ImageView samsung2Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung2Button);
		if (samsung2Button != null) {
			samsung2Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 3 button
		ImageView samsung3Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung3Button);
		if (samsung3Button != null) {
			samsung3Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 4 button
		ImageView samsung4Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung4Button);
		if (samsung4Button != null) {
			samsung4Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 5 button
		ImageView samsung5Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung5Button);
		if (samsung5Button != null) {
			samsung5Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 6 button
		ImageView samsung6Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung6Button);
		if (samsung6Button != null) {
			samsung6Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 7 button
		ImageView samsung7Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung7Button);
		if (samsung7Button != null) {
			samsung7Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 8 button
		ImageView samsung8Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung8Button);
		if (samsung8Button != null) {
			samsung8Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 9 button
		ImageView samsung9Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung9Button);
		if (samsung9Button != null) {
			samsung9Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// 0 button
		ImageView samsung0Button = (ImageView) _samsungRemoteView
				.findViewById(R.id.Samsung0Button);
		if (samsung0Button != null) {
			samsung0Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// Dash button
		ImageView samsungDashButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungDashButton);
		// Dash sends "DASH", a word, not a character like the digits around it.
		if (samsungDashButton != null) {
			samsungDashButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Fav Channel
		ImageView samsungFavChButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungFavChButton);
		if (samsungFavChButton != null) {
			samsungFavChButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// PSize
		ImageView samsungPSizeButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungPSizeButton);
		if (samsungPSizeButton != null) {
			samsungPSizeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}
		
		// CC
		ImageView samsungCCButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungCCButton);
		// This button's command is "CAPTION", not "CC", so the id name and the string sent differ.
		if (samsungCCButton != null) {
			samsungCCButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Source
		ImageView samsungSourceButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungSourceButton);
		if (samsungSourceButton != null) {
			samsungSourceButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}

		// Tools
		ImageView samsungToolsButton = (ImageView) _samsungRemoteView
				.findViewById(R.id.SamsungToolsButton);
		if (samsungToolsButton != null) {
			samsungToolsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onControlClick(v);
				}
			});
		}


		// Returns the stored root so the framework can show it. Returning null instead would leave
		// the fragment with no UI.
		return _samsungRemoteView;

	}

	/**
	 * Compares v.getId() against each layout id in turn, and the first match sends its string. An
	 * id with no branch sends nothing and raises no error. For example, a tap on the volume-up
	 * image gives an id equal to R.id.SamsungVolumeUpButton, so "VUp" goes to safeSendCommand. v
	 * must be non-null, since getId() is called on it. The method is public, so other code can
	 * call it with any view. An if-else chain also works when R.id fields are not compile-time
	 * constants, which a switch statement would need.
	 */
	public void onControlClick(View v) {
		if (R.id.SamsungPowerButton == v.getId()) {
			// Power is matched first, but order only matters when two branches test the same id;
			// distinct ids pick the same branch whatever the order.
			safeSendCommand("POWER");
		} else if (R.id.SamsungNavigateUp == v.getId()) {
			safeSendCommand("DUp");
		} else if (R.id.SamsungNavigateDown == v.getId()) {
			safeSendCommand("DDown");
		} else if (R.id.SamsungNavigateLeft == v.getId()) {
			safeSendCommand("DLeft");
		} else if (R.id.SamsungNavigateRight == v.getId()) {
			safeSendCommand("DRight");
		} else if (R.id.SamsungSelectButton == v.getId()) {
			safeSendCommand("DOK");
		} else if (R.id.SamsungHotAppsButton == v.getId()) {
			safeSendCommand("HOTAPPS");
		} else if (R.id.SamsungMTSButton == v.getId()) {
			safeSendCommand("MTS");
		} else if (R.id.SamsungPlayButton == v.getId()) {
			safeSendCommand("PLAY");
		} else if (R.id.SamsungRewindButton == v.getId()) {
			safeSendCommand("REWIND");
		} else if (R.id.SamsungFFowardButton == v.getId()) {
			safeSendCommand("FFORWARD");
		} else if (R.id.SamsungPauseButton == v.getId()) {
			safeSendCommand("PAUSE");
		} else if (R.id.SamsungStopButton == v.getId()) {
			safeSendCommand("STOP");
		} else if (R.id.SamsungRecordButton == v.getId()) {
			safeSendCommand("RECORD");
		} else if (R.id.SamsungInternetButton == v.getId()) {
			safeSendCommand("INTERNET");
		} else if (R.id.SamsungChListButton == v.getId()) {
			safeSendCommand("CH-LIST");
		} else if (R.id.SamsungReturnButton == v.getId()) {
			safeSendCommand("RETURN");
		} else if (R.id.SamsungExitButton == v.getId()) {
			safeSendCommand("EXIT");
		} else if (R.id.SamsungContentButton == v.getId()) {
			safeSendCommand("CONTENT");
		} else if (R.id.SamsungMenuButton == v.getId()) {
			safeSendCommand("MENU");
		} else if (R.id.SamsungInfoButton == v.getId()) {
			safeSendCommand("INFO");
		} else if (R.id.SamsungRedButton == v.getId()) {
			// Red, the first colour key, sends "ALPHA_A"; the next three branches continue with B,
			// C and D.
			safeSendCommand("ALPHA_A");
		} else if (R.id.SamsungGreenButton == v.getId()) {
			safeSendCommand("ALPHA_B");
		} else if (R.id.SamsungYellowButton == v.getId()) {
			safeSendCommand("ALPHA_C");
		} else if (R.id.SamsungBlueButton == v.getId()) {
			safeSendCommand("ALPHA_D");
		} else if (R.id.SamsungVolumeUpButton == v.getId()) {
			safeSendCommand("VUp");
		} else if (R.id.SamsungVolumeDownButton == v.getId()) {
			safeSendCommand("VDown");
		} else if (R.id.SamsungChannelUpButton == v.getId()) {
			safeSendCommand("CUp");
		} else if (R.id.SamsungChannelDownButton == v.getId()) {
			safeSendCommand("CDown");
		} else if (R.id.SamsungMuteButton == v.getId()) {
			safeSendCommand("Mute");
		} else if (R.id.SamsungMediaPButton == v.getId()) {
			safeSendCommand("MEDIAP");
		} else if (R.id.SamsungExitButton == v.getId()) {
			safeSendCommand("EXIT");
		} else if (R.id.Samsung1Button == v.getId()) {
			// The digit branches send single-character strings. For example, the 7 button gives
			// "7", not a numeric key code.
			safeSendCommand("1");
		} else if (R.id.Samsung2Button == v.getId()) {
			safeSendCommand("2");
		} else if (R.id.Samsung3Button == v.getId()) {
			safeSendCommand("3");
		} else if (R.id.Samsung4Button == v.getId()) {
			safeSendCommand("4");
		} else if (R.id.Samsung5Button == v.getId()) {
			safeSendCommand("5");
		} else if (R.id.Samsung6Button == v.getId()) {
			safeSendCommand("6");
		} else if (R.id.Samsung7Button == v.getId()) {
			safeSendCommand("7");
		} else if (R.id.Samsung8Button == v.getId()) {
			safeSendCommand("8");
		} else if (R.id.Samsung9Button == v.getId()) {
			safeSendCommand("9");
		} else if (R.id.SamsungDashButton == v.getId()) {
			// Dash sits between 9 and 0 in the chain. This does not change which string is sent,
			// since each id is distinct.
			safeSendCommand("DASH");
		} else if (R.id.Samsung0Button == v.getId()) {
			safeSendCommand("0");
		} else if (R.id.SamsungFavChButton == v.getId()) {
			// The last few branches handle favourites, picture size, captions, source and tools.
			// Each sends a fixed uppercase word.
			safeSendCommand("FAVCH");
		} else if (R.id.SamsungPSizeButton == v.getId()) {
			safeSendCommand("PSIZE");
		} else if (R.id.SamsungCCButton == v.getId()) {
			safeSendCommand("CAPTION");
		} else if (R.id.SamsungChListButton == v.getId()) {
			safeSendCommand("CH-LIST");
		} else if (R.id.SamsungSourceButton == v.getId()) {
			safeSendCommand("SOURCE");
		} else if (R.id.SamsungToolsButton == v.getId()) {
			safeSendCommand("TOOLS");
		}
	}


	/**
	 * Every button path ends here. Whenever getManager() returns null, such as after the
	 * no-argument constructor, the command is dropped silently. Otherwise the string is forwarded
	 * unchanged to the manager's own safeSendCommand.
	 */
	private void safeSendCommand(String command) {
		if (getManager() != null) {
			getManager().safeSendCommand(command);
		}
	}
}
