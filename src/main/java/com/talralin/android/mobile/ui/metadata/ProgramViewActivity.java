/*
 * Shows one program's metadata, loading it on a background thread from the intent's programId, and
 * lets a horizontal swipe near the bottom of the screen step to the previous or next program.
 * dispatchTouchEvent records the touch y and feeds the optional GestureDetector. Its onScroll
 * callback checks that y against a band computed in onCreate and allows at most one step every 500
 * ms. When the program was opened from the on-now list, its index in OnNowCache is set before
 * loading.
 */
package com.talralin.android.mobile.ui.metadata;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talralin.android.api.model.Recommendable;
import com.talralin.android.mobile.ui.metadata.fragments.ProgramViewFragment;
import com.talralin.android.mobile.ui.metadata.views.SeriesProgramsView;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.OnNowCache;

public class ProgramViewActivity extends MetadataActivity implements GestureDetector.OnGestureListener{

	private int maxYAxis;
	private int minYAxis;
	private GestureDetector gestureScanner;
	private boolean onNow;
	private long programId;
	/**
	 * Set when the activity object is built, so scrolls in the first 500 ms after that are
	 * ignored, just as they are right after a step.
	 */
	long lastGesture = System.currentTimeMillis();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int orientation = 0;
		// Get display information
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
				
		mConfiguration = getResources().getConfiguration();

		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 orientation = 0;
		}else {
			 orientation = 1;
		}
		
		// Orientation is coded 0 for landscape and 1 otherwise. When it differs from
		// mPreferredActivityOrientation, onCreate stops here, so the gesture detector stays null
		// and nothing is loaded.
		if (mPreferredActivityOrientation != orientation) {
			return;
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Swipes count only with y outside this band. For example, a display 1920 px tall gives
		// minYAxis 1770 and maxYAxis 1880, so only y above 1880 or below 1770 qualifies.
		minYAxis = metrics.heightPixels - 150;
		maxYAxis = metrics.heightPixels - 40;
		
		// When isAiringclick is true no detector is made, and both touch handlers fall through to
		// the default behaviour.
		if(!ViewHelpers.isAiringclick())
			gestureScanner = new GestureDetector(this);
		
		new Thread(new Runnable() {
			public void run() {
				Intent i = ProgramViewActivity.this.getIntent();
				
				mShowTrash = i.getBooleanExtra("ShowTrash", false);
				SeriesProgramsView.mTrashPrograms = mShowTrash;
				onNow = i.getBooleanExtra("onNow", false);
				// A missing programId extra gives -1, which is still passed to loadProgram.
				programId = i.getLongExtra("programId", -1);
				
				if(onNow){
					if(OnNowCache.getRecommandables() != null && OnNowCache.getRecommandables().size() > 0){
						// Stops at the first cached entry with a matching program id; if none
						// matches, the cache position is left unchanged.
						for (int j = 0; j < OnNowCache.getRecommandables().size(); j++) {
							Recommendable r = (Recommendable) OnNowCache.getRecommandables().get(j);
							if (programId == r.getProgramId()) {
								OnNowCache.setPosition(j);
								break;
							}
						}
					}
				}	
				loadProgram(programId);
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// GestureDetector reports distanceX as previous x minus current x, so a finger moving
		// right gives a negative value and steps to the previous program. Moves of 10 px or less
		// either way step nothing, yet they still restart the 500 ms window.
		if(lastGesture + 500 < System.currentTimeMillis()){
			lastGesture = System.currentTimeMillis();
			if (activeFragment != null && activeFragment instanceof ProgramViewFragment && mfragmentCount == 1) {
				if (yAxis > maxYAxis || yAxis < minYAxis) {
					if(distanceX < -10){
						moveToPrevious();
					}else if(distanceX > 10){
						moveToNext();
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded for every event before child views see it, so onScroll always compares the
		// latest y.
		yAxis = (int)ev.getY();
		if(gestureScanner != null)
			gestureScanner .onTouchEvent(ev);

		 return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		 if(gestureScanner != null)
			 return gestureScanner .onTouchEvent(me);
		 else
			 return super.onTouchEvent(me);
	}
}
