/*
 * Builds a remote-control screen from the tivo_remote layout and turns taps on its buttons into
 * text commands. onCreateView inflates the layout, looks up each button by id and, when it is
 * found, attaches a listener that passes the tapped view to onControlClick. onControlClick
 * compares the view's id against a chain of button ids and passes the matching command string to
 * safeSendCommand. safeSendCommand hands that string to the manager from getManager(), but only
 * when getManager() returns non-null. The inflated root is kept in a field and returned to the
 * framework; the methods share no other state.
 */
package com.talralin.android.mobile.ui.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.android.mobile.R;
import com.talralin.remote.RemoteControlFragment;
import com.talralin.remote.RemoteManagerListener;

/**
 * Owns the remote's button layout only. Commands are delivered through the manager from the
 * superclass's getManager(), which may return null, so every send goes through a null check.
 */
public class TiVoRemoteFragment extends RemoteControlFragment {

    /**
     * Root of the inflated layout. It is assigned and returned in onCreateView and stays null
     * until the framework first calls that method.
     */
    private View tivoRemoteView = null;

    /**
     * Delegates to the superclass's no-argument constructor. When getManager() returns null,
     * button taps still reach onControlClick but safeSendCommand drops every command.
     */
    public TiVoRemoteFragment() {
        super();
    }

    /**
     * Passes the listener to the superclass constructor. Button taps are later sent through
     * whatever getManager() returns at the time of the tap.
     */
    public TiVoRemoteFragment(RemoteManagerListener manager) {
        super(manager);
    }

    /**
     * Inflates the remote layout and wires its buttons. container and savedInstanceData are not
     * read, so nothing from a previous instance is restored here. Each button follows the same
     * steps: look up the id in the freshly inflated tree, cast the result to ImageView, and attach
     * a forwarding listener only if the lookup found a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceData) {

        // Inflating with a null root means the view is not attached to container here. It also
        // means the layout's top-level layout parameters are not resolved against a parent. The
        // framework attaches the returned view itself.
        tivoRemoteView = inflater.inflate(R.layout.tivo_remote, null);

        // The cast assumes each looked-up id is an ImageView in this layout. A view of another
        // type under the same id would throw ClassCastException during onCreateView.
        ImageView imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.TalraLinButton);
        // findViewById returns null when the id is absent from the inflated layout. The null check
        // lets a layout leave out any button without a crash; that button then simply gets no
        // listener.
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                // Each listener passes the tapped view itself to onControlClick. The command
                // chosen therefore depends only on the view's id, not on which listener object
                // fired.
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        // The single imageButton variable is reused for every lookup. Reassigning it is harmless
        // because no listener captures it; each listener only calls onControlClick with the view
        // it receives.
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.LiveTvButton
                );
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        // The direction pad buttons map in onControlClick to "DUp", "DDown", "DLeft" and "DRight",
        // and SelectButton maps to "DOK".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.NavigateUp);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.NavigateDown);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.NavigateLeft);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.NavigateRight);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.SelectButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        // GuideButton sends "GUIDE", InfoButton sends "info" and WindowButton sends "zoom" when
        // onControlClick receives their views.
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.GuideButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.InfoButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.WindowButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.InputButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        // The channel buttons send "CUp" and "CDown". LiveTvButton, wired earlier, sends "LIVE".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.ChannelUp);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.ChannelDown);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        // ButtonLike and ButtonDislike send "LIKE" and "DISLIKE".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.ButtonLike);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        // RecordButton's id is matched in onControlClick and sends "Record".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.RecordButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.ButtonDislike);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        /*** Media Controls ***/

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.RewindButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.RecordButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        // The transport buttons in this group map to short literal strings: PlayButton sends ">",
        // PauseButton "||", RewindButton "<<" and FastForwardButton ">>".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.PlayButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.PauseButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        // SlowButton sends "slow". ReplayButton and EndButton, wired next, send "| <" and "> |".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.SlowButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.FastForwardButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.ReplayButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.EndButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        // The lettered buttons AButton through DButton send "ALPHA_A" through "ALPHA_D".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.AButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.BButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.CButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.DButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        /*** Numeric Controls ***/
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button01);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        // Each digit button, Button01 through Button09 and Button00, sends its single digit as a
        // one-character string, for example Button05 sends "5".
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button02);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button03);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button04);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button05);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button06);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button07);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button08);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button09);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.Button00);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        // ButtonEnter sends "E" and ClearButton sends "C". Together with the digit buttons they
        // form the keypad.
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.ButtonEnter);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });
        imageButton = (ImageView) tivoRemoteView
                .findViewById(R.id.ClearButton);
        if (imageButton != null)
            imageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onControlClick(v);
                }
            });

        // This view becomes the fragment's UI. The same reference stays in tivoRemoteView.
        return tivoRemoteView;
    }

    /**
     * Guards each send. When getManager() returns null, the command is dropped without an
     * exception. Otherwise the manager's own safeSendCommand decides how the string is delivered.
     */
    private void safeSendCommand(String command){
        if (getManager() != null){
            getManager().safeSendCommand(command);
        }
    }

    /**
     * Maps a tapped view to one command string by comparing v.getId() with each button id in turn.
     * The first matching branch sends its command and the rest are skipped. An id that matches no
     * branch falls through the whole chain and sends nothing. Example: tapping the view whose id
     * is R.id.ChannelUp fails the ChannelDown test, matches the second test, and calls
     * safeSendCommand("CUp").
     */
    public void onControlClick(View v) {
        // Resource ids are ints, so == compares them by value. v.getId() is read again for each
        // test.
        if (v.getId() == R.id.ChannelDown) {
            safeSendCommand("CDown");
        } else if (v.getId() == R.id.ChannelUp) {
            safeSendCommand("CUp");
        } else if (v.getId() == R.id.LiveTvButton) {
            safeSendCommand("LIVE");
        } else if (v.getId() == R.id.AButton) {
            safeSendCommand("ALPHA_A");
        } else if (v.getId() == R.id.BButton) {
            safeSendCommand("ALPHA_B");
        } else if (v.getId() == R.id.CButton) {
            safeSendCommand("ALPHA_C");
        } else if (v.getId() == R.id.DButton) {
            safeSendCommand("ALPHA_D");
        } else if (v.getId() == R.id.NavigateDown) {
            safeSendCommand("DDown");
        } else if (v.getId() == R.id.NavigateUp) {
            safeSendCommand("DUp");
        } else if (v.getId() == R.id.NavigateLeft) {
            safeSendCommand("DLeft");
        } else if (v.getId() == R.id.NavigateRight) {
            safeSendCommand("DRight");
        } else if (v.getId() == R.id.SelectButton) {
            safeSendCommand("DOK");
        } else if (v.getId() == R.id.WindowButton) {
            safeSendCommand("zoom");
        } else if (v.getId() == R.id.InfoButton) {
            safeSendCommand("info");
        } else if (v.getId() == R.id.RewindButton) {
            // The transport commands are literal symbol strings. The spaces inside "| <" and "> |"
            // below are part of the command text the manager receives, so they must be kept
            // exactly.
            safeSendCommand("<<");
        } else if (v.getId() == R.id.FastForwardButton) {
            safeSendCommand(">>");
        } else if (v.getId() == R.id.PlayButton) {
            safeSendCommand(">");
        } else if (v.getId() == R.id.PauseButton) {
            safeSendCommand("||");
        } else if (v.getId() == R.id.SlowButton) {
            safeSendCommand("slow");
        } else if (v.getId() == R.id.ReplayButton) {
            safeSendCommand("| <");
        } else if (v.getId() == R.id.EndButton) {
            safeSendCommand("> |");
        } else if (v.getId() == R.id.RecordButton) {
            safeSendCommand("Record");
        } else if (v.getId() == R.id.EndButton) {
            safeSendCommand("");
        } else if (v.getId() == R.id.ButtonLike) {
            safeSendCommand("LIKE");
        } else if (v.getId() == R.id.ButtonDislike) {
            safeSendCommand("DISLIKE");
        } else if (v.getId() == R.id.GuideButton) {
            safeSendCommand("GUIDE");
        } else if (v.getId() == R.id.TalraLinButton) {
            safeSendCommand("TiVo");
        } else if (v.getId() == R.id.ButtonEnter) {
            safeSendCommand("E");
        } else if (v.getId() == R.id.ClearButton) {
            safeSendCommand("C");
        } else if (v.getId() == R.id.Button01) {
            safeSendCommand("1");
        } else if (v.getId() == R.id.Button02) {
            safeSendCommand("2");
        } else if (v.getId() == R.id.Button03) {
            safeSendCommand("3");
        } else if (v.getId() == R.id.Button04) {
            safeSendCommand("4");
        } else if (v.getId() == R.id.Button05) {
            safeSendCommand("5");
        } else if (v.getId() == R.id.Button06) {
            safeSendCommand("6");
        } else if (v.getId() == R.id.Button07) {
            safeSendCommand("7");
        } else if (v.getId() == R.id.Button08) {
            safeSendCommand("8");
        } else if (v.getId() == R.id.Button09) {
            safeSendCommand("9");
        } else if (v.getId() == R.id.Button00) {
            // Button00 is the last branch. Any id not matched by this point ends the method
            // without a send.
            safeSendCommand("0");
        }
    }

}
