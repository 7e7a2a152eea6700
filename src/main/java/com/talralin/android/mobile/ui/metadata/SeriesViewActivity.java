/*
 * Opens a series view after the same orientation check as the program screen. A background thread
 * reads the trash flag and seriesId from the intent, publishes the flag to SeriesProgramsView's
 * static field and calls loadSeries, using -1 when no seriesId was given.
 */
package com.talralin.android.mobile.ui.metadata;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.talralin.android.mobile.ui.metadata.views.SeriesProgramsView;

public class SeriesViewActivity extends MetadataActivity{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
		int orientation = 0;
			
		mConfiguration = getResources().getConfiguration();

		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			 orientation = 0;
		}else {
			 orientation = 1;
		}
		
		if (mPreferredActivityOrientation != orientation) {
			return;
		}

	
		new Thread(new Runnable() {
			public void run() {
				Intent i = SeriesViewActivity.this.getIntent();
				
				mShowTrash = i.getBooleanExtra("ShowTrash", false);
				SeriesProgramsView.mTrashPrograms = mShowTrash;
				long id = i.getLongExtra("seriesId", -1);
				
				loadSeries(id);
			}
		}).start();
	}
}
