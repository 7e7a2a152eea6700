/*
 * Gives a remote-control fragment a touch pad: taps, double taps and flings on the gesture layout
 * become command strings, and the layout's buttons become fixed commands. onCreateView inflates
 * the layout, stores the channel and volume buttons, lets the subclass's hideWhichButtons adjust
 * them, then builds the GestureDetector and wires each button to its click method. onTouch feeds
 * the pad's touch events to that detector, whose callbacks, like the click methods, all go through
 * safeSendCommand to the manager. The double-tap callback keeps a play/pause toggle in isPaused.
 */
package com.talralin.android.mobile.ui.remote;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talralin.android.mobile.R;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteControlFragment;
import com.talralin.remote.RemoteManagerListener;

public abstract class GestureRemoteFragment extends RemoteControlFragment implements View.OnTouchListener {
    /**
     * Minimum travel in pixels along the winning axis before a fling counts as a direction;
     * shorter flings send nothing.
     */
    private static final int MAJOR_MOVE = 20;
    /**
     * Public so subclasses log under the same tag.
     */
    public static final String LOG_TAG = GestureRemoteFragment.class.getName();
    protected RelativeLayout mGestureView;
    private GestureDetector mGestureDetector;
    /**
     * Local guess of the playback state: it flips on each double tap and is not read from the
     * device here, so, starting false, the first double tap sends PAUSE.
     */
    protected boolean isPaused = false;

    public GestureRemoteFragment() {
        super();
    }

    public GestureRemoteFragment(RemoteManagerListener listener) {
        super(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        RelativeLayout gestureView = null;

        Logger.Log.v(LOG_TAG, "onCreateView()");
        // The layout itself receives touches; clickable child buttons take their own touches
        // first, so only touches on the bare pad reach onTouch.
        mGestureView = (RelativeLayout) inflater.inflate(R.layout.remote_gesture, parent, false);
        mGestureView.setOnTouchListener(this);
        // These fields are filled before hideWhichButtons runs, since subclasses change the
        // visibility of the volume buttons through them.
        mChannelUpButton = (Button) mGestureView.findViewById(R.id.gesture_channel_up_button);
        mChannelDownButton = (Button) mGestureView.findViewById(R.id.gesture_channel_down_button);
        mVolumeUpButton = (Button) mGestureView.findViewById(R.id.gesture_volume_up_button);
        mVolumeDownButton = (Button) mGestureView.findViewById(R.id.gesture_volume_down_button);
        mVolumeMuteButton = (Button) mGestureView.findViewById(R.id.gesture_volume_mute_button);

        hideWhichButtons();

        // Without an attached activity there is no context for the detector, and the method
        // returns null instead of the inflated layout.
        if (getActivity() != null && !isDetached()) {
            mGestureDetector = new GestureDetector(getActivity().getBaseContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Logger.Log.v(LOG_TAG, "onDoubleTap", e.toString());
                    // Example: isPaused false sends PAUSE and becomes true; the next double tap
                    // sends PLAY and sets it back to false.
                    if (isPaused) {
                        safeSendCommand("PLAY");
                    } else {
                        safeSendCommand("PAUSE");
                    }
                    isPaused = !isPaused;
                    return (true);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Logger.Log.v(LOG_TAG, "onSingleTapUp", e.toString());
                    safeSendCommand("DOK");
                    return (true);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    boolean onGesture = true;
                    // Displacements from the down event to the final event, truncated to whole
                    // pixels.
                    int dx = (int) (e2.getX() - e1.getX());
                    int dy = (int) (e2.getY() - e1.getY());

                    // The axis with the larger speed wins, and its displacement must exceed
                    // MAJOR_MOVE. Example: from (100,100) to (160,110) with velocityX 1200 and
                    // velocityY 200 gives dx 60, over 20, with velocityX larger, so DRight is
                    // sent.
                    if (Math.abs(dx) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) {
                        if (velocityX > 0) {
                            Logger.Log.v(LOG_TAG, "onGestureRight");
                            safeSendCommand("DRight");
                        } else {
                            Logger.Log.v(LOG_TAG, "onGestureLeft");
                            safeSendCommand("DLeft");
                        }
                    } else if (Math.abs(dy) > MAJOR_MOVE && Math.abs(velocityY) > Math.abs(velocityX)) {
                        if (velocityY > 0) {
                            Logger.Log.v(LOG_TAG, "onGestureDown");
                            safeSendCommand("DDown");
                        } else {
                            Logger.Log.v(LOG_TAG, "onGestureUp");
                            safeSendCommand("DUp");
                        }
                    } else {
                        Logger.Log.v(LOG_TAG, "No velocity, treat as click");
                        onGesture = false;
                    }
                    return(onGesture);
                }
            });

            // Each button is looked up by id and skipped if the layout lacks it; each listener
            // only forwards to the matching public method, so subclasses can override those
            // methods to change what a button sends.
            if (mGestureView != null) {
                Button btn = (Button) mGestureView.findViewById(R.id.gesture_menu_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMenuClick(v);
                        }
                    });
                }

                // 1. TV
                btn = (Button) mGestureView.findViewById(R.id.gesture_tv_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onTvClick(v);
                        }
                    });
                }

                // 2. GUIDE
                btn = (Button) mGestureView.findViewById(R.id.gesture_guide_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onGuideClick(v);
                        }
                    });
                }

                // 3. BACK
                btn = (Button) mGestureView.findViewById(R.id.gesture_back_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackClick(v);
                        }
                    });
                }

                // 4. PIP
                btn = (Button) mGestureView.findViewById(R.id.gesture_pip_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPipClick(v);
                        }
                    });
                }

                // 5. RECALL
                btn = (Button) mGestureView.findViewById(R.id.gesture_recall_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRecallClick(v);
                        }
                    });
                }

                // 6. Channel Up
                btn = (Button) mGestureView.findViewById(R.id.gesture_channel_up_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onChannelUpClick(v);
                        }
                    });
                }
                // 7. Channel Down
                btn = (Button) mGestureView.findViewById(R.id.gesture_channel_down_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onChannelDownClick(v);
                        }
                    });
                }

                // 8. Volume Up
                btn = (Button) mGestureView.findViewById(R.id.gesture_volume_up_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onVolumeUpClick(v);
                        }
                    });
                }

                // 9. Volume Down
                btn = (Button) mGestureView.findViewById(R.id.gesture_volume_down_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onVolumeDownClick(v);
                        }
                    });
                }

                // 10. Volume mute
                btn = (Button) mGestureView.findViewById(R.id.gesture_volume_mute_button);
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onVolumeMuteClick(v);
                        }
                    });
                }
            }
            // Only this path returns the layout; every other path returns null.
            gestureView = mGestureView;
        }
        return (gestureView);
    }

    /**
     * Drops the command when getManager() returns null; otherwise the manager's own
     * safeSendCommand decides what happens next.
     */
    private void safeSendCommand(String command) {
        if (getManager() != null)
            getManager().safeSendCommand(command);
    }

    /**
     * Each click method sends one fixed command string; they are public so subclasses can override
     * them.
     */
    public void onMenuClick(View v) {
        safeSendCommand("HOME");
    }

    public void onTvClick(View v) {
        safeSendCommand("TV");
    }

    public void onGuideClick(View v) {
        safeSendCommand("GUIDE");
    }

    public void onPipClick(View v) {
        safeSendCommand("PIP");
    }

    public void onRecallClick(View v) {
        safeSendCommand("RECALL");
    }

    public void onBackClick(View v) {
        safeSendCommand("BACK");
    }

    public void onChannelUpClick(View v) {
        safeSendCommand("CUp");
    }

    public void onChannelDownClick(View v) {
        safeSendCommand("CDown");
    }

    public void onVolumeDownClick(View v) {
        safeSendCommand("VDown");
    }

    public void onVolumeUpClick(View v) {
        safeSendCommand("VUp");
    }

    public void onVolumeMuteClick(View v) {
        safeSendCommand("Mute");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (mGestureView == v) {
            mGestureDetector.onTouchEvent(event);
            consumed = true;
        }
        return (consumed);
    }

    /**
     * Called from onCreateView after the button fields are set; subclasses show or hide buttons
     * there for the active device.
     */
    protected abstract void hideWhichButtons();

    /**
     * Set in onCreateView and read by hideWhichButtons in subclasses.
     */
    protected Button mChannelUpButton;
    protected Button mChannelDownButton;
    protected Button mVolumeUpButton;
    protected Button mVolumeDownButton;
    protected Button mVolumeMuteButton;
}
