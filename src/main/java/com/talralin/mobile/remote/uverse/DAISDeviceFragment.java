/*
 * Builds the U-verse remote screen and turns taps into command strings for the remote manager.
 * onCreateView inflates the dais_remote layout and gives each button it finds a listener that
 * passes the tapped view to onControlClick. onControlClick matches the view's id against the known
 * button ids and hands the matching command name to safeSendCommand. safeSendCommand forwards it
 * to the manager from getManager() only when that manager is not null. Adding a button therefore
 * needs a binding block in onCreateView and a matching branch in onControlClick; a view with only
 * the first sends nothing, and a view with only the second never fires.
 */
package com.talralin.mobile.remote.uverse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.android.mobile.R;
import com.talralin.remote.RemoteControlFragment;
import com.talralin.remote.RemoteManagerListener;

/**
 * Remote control screen for the U-verse set top box; each button sends a command through the manager.
 */
public class DAISDeviceFragment extends RemoteControlFragment {


    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------

    private View daisRemoteView = null;

    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    public DAISDeviceFragment() {
        // The no-argument form hands no listener to the parent class, so what getManager() returns
        // then depends on the parent; if it is null, safeSendCommand drops every tap.
        super();
    }

    /**
     * DAISDeviceManager creates the fragment through this constructor, passing on the listener it
     * stored in setManager.
     */
    public DAISDeviceFragment(RemoteManagerListener remoteManagerListener) {
        super(remoteManagerListener);
    }

    //-------------------------------------------------------------------------
    // Activity Life Cycle
    //-------------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceData) {
        // inflate the view
        daisRemoteView = inflater.inflate(R.layout.dais_remote, null);

        // bind action listeners
        ImageView uVerseAButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseAButton);
        // findViewById returns null when the layout has no view with that id, so each binding is
        // guarded and a layout without a given button simply leaves it unbound. This first one
        // leads to "ALPHA_A" in onControlClick.
        if (uVerseAButtonView != null) {
            // Every listener in this method only calls onControlClick with the tapped view; the
            // choice of command lives there, not here.
            uVerseAButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // In onControlClick this button sends "MENU", not a name of its own.
        ImageView uVerseATTButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseATTButton);
        if (uVerseATTButtonView != null) {
            uVerseATTButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // onControlClick sends "LIVE" for this button, which is a different string from the
        // "LIVETV" sent by the live TV button.
        ImageView uVerseBackButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseBackButton);
        if (uVerseBackButtonView != null) {
            uVerseBackButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "ALPHA_B", the same ALPHA_ prefix used by the A and C buttons.
        ImageView uVerseBButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseBButton);
        if (uVerseBButtonView != null) {
            uVerseBButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // The ten digit buttons, 00 through 09, send the bare characters "0" to "9". A channel
        // such as 42 therefore goes out as two separate commands, "4" and then "2", one for each
        // tap.
        ImageView uVerseButton00View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton00);
        if (uVerseButton00View != null) {
            uVerseButton00View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "1".
        ImageView uVerseButton01View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton01);
        if (uVerseButton01View != null) {
            uVerseButton01View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "2".
        ImageView uVerseButton02View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton02);
        if (uVerseButton02View != null) {
            uVerseButton02View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "3".
        ImageView uVerseButton03View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton03);
        if (uVerseButton03View != null) {
            uVerseButton03View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "4".
        ImageView uVerseButton04View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton04);
        if (uVerseButton04View != null) {
            uVerseButton04View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "5".
        ImageView uVerseButton05View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton05);
        if (uVerseButton05View != null) {
            uVerseButton05View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "6".
        ImageView uVerseButton06View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton06);
        if (uVerseButton06View != null) {
            uVerseButton06View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "7".
        ImageView uVerseButton07View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton07);
        if (uVerseButton07View != null) {
            uVerseButton07View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "8".
        ImageView uVerseButton08View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton08);
        if (uVerseButton08View != null) {
            uVerseButton08View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Sends "9", the last of the digit buttons.
        ImageView uVerseButton09View = (ImageView) daisRemoteView.findViewById(R.id.uVerseButton09);
        if (uVerseButton09View != null) {
            uVerseButton09View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "Enter", written in mixed case as onControlClick gives it; command strings are
        // passed on unchanged, so their case is kept as written.
        ImageView uVerseButtonEnterView = (ImageView) daisRemoteView.findViewById(R.id.uVerseButtonEnter);
        if (uVerseButtonEnterView != null) {
            uVerseButtonEnterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "ALPHA_C".
        ImageView uVerseCButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseCButton);
        if (uVerseCButtonView != null) {
            uVerseCButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "CDown". Channel commands use a C prefix, the D-pad uses D and volume uses V.
        ImageView uVerseChannelDownButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseChannelDownButton);
        if (uVerseChannelDownButtonView != null) {
            uVerseChannelDownButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "CUp".
        ImageView uVerseChannelUpButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseChannelUpButton);
        if (uVerseChannelUpButtonView != null) {
            uVerseChannelUpButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to the abbreviated "DEL".
        ImageView uVerseDeleteButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseDeleteButton);
        if (uVerseDeleteButtonView != null) {
            uVerseDeleteButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "FForward", which is a different string from the "Forward" sent by the next
        // button.
        ImageView uVerseFastForwardButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseFastForwardButton);
        if (uVerseFastForwardButtonView != null) {
            uVerseFastForwardButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "Forward".
        ImageView uVerseForwardButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseForwardButton);
        if (uVerseForwardButtonView != null) {
            uVerseForwardButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "GUIDE".
        ImageView uVerseGuideButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseGuideButton);
        if (uVerseGuideButtonView != null) {
            uVerseGuideButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "INFO".
        ImageView uVerseInfoButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseInfoButton);
        if (uVerseInfoButtonView != null) {
            uVerseInfoButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "Interactive", in mixed case.
        ImageView uVerseInteractiveButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseInteractiveButton);
        if (uVerseInteractiveButtonView != null) {
            uVerseInteractiveButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "LAST".
        ImageView uVerseLastButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseLastButton);
        if (uVerseLastButtonView != null) {
            uVerseLastButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "LIVETV".
        ImageView uVerseLiveTvButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseLiveTvButton);
        if (uVerseLiveTvButtonView != null) {
            uVerseLiveTvButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "MUTE".
        ImageView uVerseMuteButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseMuteButton);
        if (uVerseMuteButtonView != null) {
            uVerseMuteButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // The four navigation views have ids without a Button suffix and send "DDown", "DLeft",
        // "DRight" and "DUp".
        ImageView uVerseNavigateDownView = (ImageView) daisRemoteView.findViewById(R.id.uVerseNavigateDown);
        if (uVerseNavigateDownView != null) {
            uVerseNavigateDownView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "DLeft".
        ImageView uVerseNavigateLeftView = (ImageView) daisRemoteView.findViewById(R.id.uVerseNavigateLeft);
        if (uVerseNavigateLeftView != null) {
            uVerseNavigateLeftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "DRight".
        ImageView uVerseNavigateRightView = (ImageView) daisRemoteView.findViewById(R.id.uVerseNavigateRight);
        if (uVerseNavigateRightView != null) {
            uVerseNavigateRightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "DUp".
        ImageView uVerseNavigateUpView = (ImageView) daisRemoteView.findViewById(R.id.uVerseNavigateUp);
        if (uVerseNavigateUpView != null) {
            uVerseNavigateUpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "PAUSE".
        ImageView uVersePauseButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVersePauseButton);
        if (uVersePauseButtonView != null) {
            uVersePauseButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "PLAY".
        ImageView uVersePlayButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVersePlayButton);
        if (uVersePlayButtonView != null) {
            uVersePlayButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "POWER".
        ImageView uVersePowerButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVersePowerButton);
        if (uVersePowerButtonView != null) {
            uVersePowerButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "RECORD".
        ImageView uVerseRecordButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseRecordButton);
        if (uVerseRecordButtonView != null) {
            uVerseRecordButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // This id is spelled uverseRecordedTVButton, with a lowercase v. Resource names are
        // case-sensitive, so both this lookup and its branch in onControlClick must use that exact
        // spelling. It leads to "RECORDEDTV".
        ImageView uverseRecordedTVButtonView = (ImageView) daisRemoteView.findViewById(R.id.uverseRecordedTVButton);
        if (uverseRecordedTVButtonView != null) {
            uverseRecordedTVButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "REPLAY".
        ImageView uVerseReplayButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseReplayButton);
        if (uVerseReplayButtonView != null) {
            uVerseReplayButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "REWIND".
        ImageView uVerseRewindButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseRewindButton);
        if (uVerseRewindButtonView != null) {
            uVerseRewindButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "AUX".
        ImageView uVerseSelectAUXButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseSelectAUXButton);
        if (uVerseSelectAUXButtonView != null) {
            uVerseSelectAUXButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to the abbreviated "SEL", unlike the SELECT_ names of the DVD and TV buttons.
        ImageView uVerseSelectButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseSelectButton);
        if (uVerseSelectButtonView != null) {
            uVerseSelectButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "SELECT_DVD".
        ImageView uVerseSelectDVDButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseSelectDVDButton);
        if (uVerseSelectDVDButtonView != null) {
            uVerseSelectDVDButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "SELECT_TV".
        ImageView uVerseSelectTVButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseSelectTVButton);
        if (uVerseSelectTVButtonView != null) {
            uVerseSelectTVButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "STOP".
        ImageView uVerseStopButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseStopButton);
        if (uVerseStopButtonView != null) {
            uVerseStopButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "TV_VIDEO".
        ImageView uVerseTvVideoButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseTvVideoButton);
        if (uVerseTvVideoButtonView != null) {
            uVerseTvVideoButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "VOD".
        ImageView uVerseVODButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseVODButton);
        if (uVerseVODButtonView != null) {
            uVerseVODButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "VDown"; its id has no Button suffix, unlike the volume up id.
        ImageView uVerseVolumeDownView = (ImageView) daisRemoteView.findViewById(R.id.uVerseVolumeDown);
        if (uVerseVolumeDownView != null) {
            uVerseVolumeDownView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // Leads to "VUp".
        ImageView uVerseVolumeUpButtonView = (ImageView) daisRemoteView.findViewById(R.id.uVerseVolumeUpButton);
        if (uVerseVolumeUpButtonView != null) {
            uVerseVolumeUpButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        }

        // The view was inflated with a null parent, so it is not attached yet; the fragment
        // framework attaches the returned view. Because of the null parent, the layout_ attributes
        // on the layout's root are not resolved against the container.
        return daisRemoteView;
    }
    //-------------------------------------------------------------------------
    // UI Actions (header)
    //-------------------------------------------------------------------------
    private void safeSendCommand(String command)
    {
        // Checking getManager() first means a tap with no manager is dropped without an error; the
        // command is not queued or retried.
        if(getManager() != null)
        {
            // The manager receives the command string exactly as onControlClick chose it.
            getManager().safeSendCommand(command);
        }
    }
    /**
     * Compares the view's id with each known button id in turn and sends the command of the first
     * match. An id with no branch sends nothing. The method is public, so other code can call it
     * too.
     */
    public void onControlClick(View v) {
        // v is used without a null check, so passing null throws a NullPointerException.
        if (v.getId() == R.id.uVerseAButton) {
            safeSendCommand("ALPHA_A");
        } else if (v.getId() == R.id.uVerseATTButton) {
            safeSendCommand("MENU");
        } else if (v.getId() == R.id.uVerseBackButton) {
            safeSendCommand("LIVE");
        } else if (v.getId() == R.id.uVerseBButton) {
            safeSendCommand("ALPHA_B");
        } else if (v.getId() == R.id.uVerseButton00) {
            // Digit commands have no prefix, unlike the ALPHA_ names of the letter buttons.
            safeSendCommand("0");
        } else if (v.getId() == R.id.uVerseButton01) {
            safeSendCommand("1");
        } else if (v.getId() == R.id.uVerseButton02) {
            safeSendCommand("2");
        } else if (v.getId() == R.id.uVerseButton03) {
            safeSendCommand("3");
        } else if (v.getId() == R.id.uVerseButton04) {
            safeSendCommand("4");
        } else if (v.getId() == R.id.uVerseButton05) {
            safeSendCommand("5");
        } else if (v.getId() == R.id.uVerseButton06) {
            safeSendCommand("6");
        } else if (v.getId() == R.id.uVerseButton07) {
            safeSendCommand("7");
        } else if (v.getId() == R.id.uVerseButton08) {
            safeSendCommand("8");
        } else if (v.getId() == R.id.uVerseButton09) {
            safeSendCommand("9");
        } else if (v.getId() == R.id.uVerseButtonEnter) {
            safeSendCommand("Enter");
        } else if (v.getId() == R.id.uVerseCButton) {
            safeSendCommand("ALPHA_C");
        } else if (v.getId() == R.id.uVerseChannelDownButton) {
            safeSendCommand("CDown");
        } else if (v.getId() == R.id.uVerseChannelUpButton) {
            safeSendCommand("CUp");
        } else if (v.getId() == R.id.uVerseDeleteButton) {
            safeSendCommand("DEL");
        } else if (v.getId() == R.id.uVerseFastForwardButton) {
            safeSendCommand("FForward");
        } else if (v.getId() == R.id.uVerseForwardButton) {
            safeSendCommand("Forward");
        } else if (v.getId() == R.id.uVerseGuideButton) {
            safeSendCommand("GUIDE");
        } else if (v.getId() == R.id.uVerseInfoButton) {
            safeSendCommand("INFO");
        } else if (v.getId() == R.id.uVerseInteractiveButton) {
            safeSendCommand("Interactive");
        } else if (v.getId() == R.id.uVerseLastButton) {
            safeSendCommand("LAST");
        } else if (v.getId() == R.id.uVerseLiveTvButton) {
            safeSendCommand("LIVETV");
        } else if (v.getId() == R.id.uVerseMuteButton) {
            safeSendCommand("MUTE");
        } else if (v.getId() == R.id.uVerseNavigateDown) {
            safeSendCommand("DDown");
        } else if (v.getId() == R.id.uVerseNavigateLeft) {
            safeSendCommand("DLeft");
        } else if (v.getId() == R.id.uVerseNavigateRight) {
            safeSendCommand("DRight");
        } else if (v.getId() == R.id.uVerseNavigateUp) {
            safeSendCommand("DUp");
        } else if (v.getId() == R.id.uVersePauseButton) {
            safeSendCommand("PAUSE");
        } else if (v.getId() == R.id.uVersePlayButton) {
            safeSendCommand("PLAY");
        } else if (v.getId() == R.id.uVersePowerButton) {
            safeSendCommand("POWER");
        } else if (v.getId() == R.id.uVerseRecordButton) {
            safeSendCommand("RECORD");
        } else if (v.getId() == R.id.uVerseReplayButton) {
            safeSendCommand("REPLAY");
        } else if (v.getId() == R.id.uVerseRewindButton) {
            safeSendCommand("REWIND");
        } else if (v.getId() == R.id.uverseRecordedTVButton) {
            safeSendCommand("RECORDEDTV");
        } else if (v.getId() == R.id.uVerseSelectAUXButton) {
            safeSendCommand("AUX");
        } else if (v.getId() == R.id.uVerseSelectButton) {
            safeSendCommand("SEL");
        } else if (v.getId() == R.id.uVerseSelectDVDButton) {
            safeSendCommand("SELECT_DVD");
        } else if (v.getId() == R.id.uVerseSelectTVButton) {
            safeSendCommand("SELECT_TV");
        } else if (v.getId() == R.id.uVerseStopButton) {
            safeSendCommand("STOP");
        } else if (v.getId() == R.id.uVerseTvVideoButton) {
            safeSendCommand("TV_VIDEO");
        } else if (v.getId() == R.id.uVerseVODButton) {
            safeSendCommand("VOD");
        } else if (v.getId() == R.id.uVerseVolumeDown) {
            safeSendCommand("VDown");
        } else if (v.getId() == R.id.uVerseVolumeUpButton) {
            // The chain has no final else, so an unknown id passes through silently.
            safeSendCommand("VUp");
        }
    }
}
