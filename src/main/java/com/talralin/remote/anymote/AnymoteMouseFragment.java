/*
 * Turns the whole fragment view into a touchpad: onTouch hands every event on the root view to a
 * GestureDetector. The detector sends "RightMouse" on a double tap, "LeftMouse" on a confirmed
 * single tap and relative pointer moves on a drag. It is built in onCreateView after the touch
 * listener is set, and only when an activity is attached.
 */
package com.talralin.remote.anymote;

import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talralin.api.R;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteManagerListener;

public class AnymoteMouseFragment extends AnymoteBaseFragment implements View.OnTouchListener
{
	private static final String LOG_TAG = AnymoteMouseFragment.class.getName();
    private static final int MAJOR_MOVE = 20;
	private View anymoteMouseView = null;
	private int lastX = 0;
	private int lastY = 0;
	private GestureDetector mGestureDetector;

	public AnymoteMouseFragment()
	{
		super();
	}

	public AnymoteMouseFragment(RemoteManagerListener manager)
	{
		super(manager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		anymoteMouseView = inflater.inflate(R.layout.anymote_mouse, null);
		super.onCreateView(inflater, (ViewGroup) anymoteMouseView, savedInstanceState);

		anymoteMouseView.setOnTouchListener(this);

		ImageView mouseHelpButton = (ImageView) anymoteMouseView.findViewById(R.id.anymote_mouse_help_button);

		if (mouseHelpButton != null)
		{
			// The help button is hidden, though its click listener is still attached.
			mouseHelpButton.setVisibility(View.INVISIBLE);
			mouseHelpButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onControlClick(v);
				}
			});
		}

		// The detector needs the activity's context, so without an attached activity no view is
		// returned.
		if (getActivity() == null || isDetached())
		{
			return null;
		}
		
		// Instantiate the gesture detector with the activity's base context and an implementation of GestureDetector.OnGestureListener
		mGestureDetector = new GestureDetector(getActivity().getBaseContext(), new GestureDetector.SimpleOnGestureListener()
		{

		    @Override
		    public boolean onDoubleTap(MotionEvent ev) 
		    {
			Logger.Log.v("onDoubleTap",ev.toString());		
			safeSendCommand("RightMouse");
			return true;
		    }
		    
		    // Fires only after the detector rules out a second tap, so a double tap sends
		    // RightMouse without a LeftMouse first.
		    @Override
		    public boolean onSingleTapConfirmed(MotionEvent ev)
		    {
			Logger.Log.v("onSingleTapUp",ev.toString());		
			safeSendCommand("LeftMouse");
			return true;
		    }

		    // A drag 15 px to the right gives distanceX -15, which becomes Point(15, …). The int
		    // cast drops fractions, so a 0.9 px step moves nothing.
		    @Override
		    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		    {
			Logger.Log.v(LOG_TAG,"onScroll %f %f",distanceX,distanceY);
			if(getManager() != null)
			{
				/* Reverse the scroll distances to get the pointer movement */
				getManager().moveMouse(new Point((int) -distanceX, (int) -distanceY));
			}
			else
			{
				Logger.Log.v(LOG_TAG, "No Manager to send moveMouse to");
			}
			return false;
		    }
		});
		return anymoteMouseView;
	}

	public void onControlClick(View v)
	{

	}

	public void safeSendCommand(String command)
	{
		if (getManager() != null)
		{
			getManager().safeSendCommand(command);
		}

	}

	public boolean onTouch(View v, MotionEvent event)
	{

		boolean retVal = false;

		if (anymoteMouseView == v)
		{

			// Returning true for the down event keeps the rest of the gesture coming to this
			// listener; events from other views are left unhandled.
			retVal = true;
			// This will pass all ontouch events to the GestureDetector and let
			// it sort them out.
			mGestureDetector.onTouchEvent(event);
		}

		return retVal;
	}

}
