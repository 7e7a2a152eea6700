/*
 * Builds a DVR-style remote screen and turns taps on its buttons into command strings sent to a
 * remote manager. onCreateView inflates the layout, hands it to the base class, then gives each of
 * fifteen image buttons a listener that calls onControlClick. onControlClick picks a command
 * string by the tapped view's id and passes it to safeSendCommand, which forwards it only while
 * the base class has a manager.
 */
package com.talralin.remote.anymote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.api.R;
import com.talralin.remote.RemoteManagerListener;

public class AnymoteDVRFragment extends AnymoteBaseFragment {
	/**
	 * Holds the inflated root; it stays null until onCreateView runs and is the view this fragment
	 * returns.
	 */
	private View anymoteDVRView = null;

	/**
	 * The no-argument form lets the Android framework create the fragment by reflection.
	 */
	public AnymoteDVRFragment() {
		super();
	}

	/**
	 * Passes the listener to the base class; this class never reads it directly.
	 */
	public AnymoteDVRFragment(RemoteManagerListener managerListener) {
		super(managerListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData) {

		// Inflating with a null parent means the layout root gets no layout parameters from a
		// parent here.
		anymoteDVRView = inflater.inflate(R.layout.anymote_dvr, null);
		// The freshly inflated view, not the incoming container, is what the base class receives,
		// and the base's return value is ignored.
		super.onCreateView(inflater, (ViewGroup) anymoteDVRView, savedInstanceData);

		// Each lookup is null-checked, so a layout without one of these ids leaves that control
		// unwired instead of throwing.
		ImageView imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_channel_up);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				// Every listener calls the same method, which tells buttons apart by view id, so
				// adding a control needs both a listener here and a branch in onControlClick.
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_channel_down);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_volume_down);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_mute);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_volume_up);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_play);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_pause);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_record);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_stop);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_fastforward);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_rewind);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_beginning);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_end);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_previous);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		imageView = (ImageView) anymoteDVRView.findViewById(R.id.anymote_widescreen);
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onControlClick(view);
				}
			});

		// The ids looked up above are searched only inside this inflated view.
		return anymoteDVRView;
	}

	/**
	 * If getManager() returns null, the command is dropped without error, so taps made while no
	 * manager is set send nothing.
	 */
	private void safeSendCommand(String keyCode) {
		if (getManager() != null) {
			getManager().safeSendCommand (keyCode);
		}
	}

	/**
	 * Ids are checked in sequence and the first match sends one string; an id with no branch sends
	 * nothing. The string does not always echo the id: anymote_beginning sends "REPLAY",
	 * anymote_end sends "ADVANCE", anymote_previous sends "RECALL" and anymote_widescreen sends
	 * "Format". Casing is passed on as written, so "CUp" and "PLAY" reach the manager exactly in
	 * those forms.
	 */
	public void onControlClick(View view) {
		if (view.getId() == R.id.anymote_channel_up) {
			safeSendCommand("CUp");
		} else if (view.getId() == R.id.anymote_channel_down) {
			safeSendCommand("CDown");
		} else if (view.getId() == R.id.anymote_volume_up) {
			safeSendCommand("VUp");
		} else if (view.getId() == R.id.anymote_volume_down) {
			safeSendCommand("VDown");
		} else if (view.getId() == R.id.anymote_mute) {
			safeSendCommand("Mute");
		} else if (view.getId() == R.id.anymote_rewind) {
			safeSendCommand("REWIND");
		} else if (view.getId() == R.id.anymote_play) {
			safeSendCommand("PLAY");
		} else if (view.getId() == R.id.anymote_pause) {
			safeSendCommand("PAUSE");
		} else if (view.getId() == R.id.anymote_record) {
			safeSendCommand("Record");
		} else if (view.getId() == R.id.anymote_stop) {
			safeSendCommand("STOP");
		} else if (view.getId() == R.id.anymote_fastforward) {
			safeSendCommand("FFORWARD");
		} else if (view.getId() == R.id.anymote_beginning) {
			safeSendCommand("REPLAY");
		} else if (view.getId() == R.id.anymote_end) {
			safeSendCommand("ADVANCE");
		} else if (view.getId() == R.id.anymote_previous) {
			safeSendCommand("RECALL");
		} else if (view.getId() == R.id.anymote_widescreen) {
			safeSendCommand("Format");
		}
	}

}
