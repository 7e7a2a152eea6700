/*
 * Hosts the channel blacklist screen inside the Dashboard layout and stops the user from leaving
 * while changes are unsaved. onCreate adds a ChannelsBlackListView, starts its data fetch and adds
 * a hidden "Saving..." loading view. When the view reports unsaved preferences, canLeaveActivity
 * swaps the list for the loading view, shows a confirmation dialog and refuses to leave.
 * Confirming saves the changes and cancelling discards them; either path ends in onBackPress,
 * which restores the views and calls the parent's back handling. A Handler restarts the screen on
 * an orientation message when the preferred orientation is portrait.
 */
package com.talralin.android.mobile.ui.settings.channel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.Station;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.utility.ViewHelpers;

import java.util.List;

public class ChannelsBlackListActivity extends Dashboard {

  RelativeLayout mLoadingLayout;
  boolean isFavUpdate = false;
  
  private ChannelsBlackListView mChannelsBlackListView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mChannelsBlackListView = new ChannelsBlackListView(this); 
    mMainView.addView(mChannelsBlackListView);
    mChannelsBlackListView.fetchData();


    // Loading view change
    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // inflate the loading RelativeLayout
    mLoadingLayout = (RelativeLayout) vi.inflate(R.layout.loading_view, mMainView, false);
    TextView textId =(TextView)(mLoadingLayout.findViewById(R.id.text_id)); 
    textId.setText("Saving...");
    mMainView.addView(mLoadingLayout);
    // Stays hidden until canLeaveActivity needs to show that a save is in progress.
    mLoadingLayout.setVisibility(View.GONE);

  }

	/* (non-Javadoc)
	 * @see com.talralin.android.mobile.ui.Dashboard#getMainViewId()
	 */
	@Override
	protected int getMainViewId() {
		return R.layout.dummyview;
	}

  @Override
  protected boolean canLeaveActivity() {
    boolean leaveActivity = false;
    // Returning false in this branch keeps the screen open; leaving happens later through
    // onBackPress, once the dialog is answered.
    if (mChannelsBlackListView != null &&
      mChannelsBlackListView.needToSaveUserPreferences()) {

      mChannelsBlackListView.setVisibility(View.GONE);
      mLoadingLayout.setVisibility(View.VISIBLE);
    	DialogCreator.createChannelBlacklistConfirmation(this, mDialogListener);
    } else {
    	leaveActivity = super.canLeaveActivity(); 
    }
    return leaveActivity;
  }

  private DialogListener mDialogListener = new DialogListener() {
    @Override
    public void onComplete(View activity) {
    	// Success, a general exception and an API exception all lead back the same way, so the
    	// screen closes even when the save does not succeed.
    	mChannelsBlackListView.saveChannelsPreferences(false, new TalraLinClient.DefaultApiCallback<List<Station>>() {
    		@Override
    		public void onCompleted(List<Station> service) {
    			onBackPress();
    		}

    		@Override
    		public void onException(Exception e) {
    			onBackPress();        
    		}

    		@Override
    		public void onApiException(ApiException er) {
    			onBackPress();
    		}
    	});
    }
    @Override
    public void onCancel() {
      // Do not save the changes, just reset it locally for now
      mChannelsBlackListView.clearUserPreferences();
      onBackPress();    
    }
  };
  
  void onBackPress() {
    // Runs on the UI thread because it changes view visibility, whichever thread the save
    // callbacks use.
    ChannelsBlackListActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mChannelsBlackListView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        // Names the enclosing class explicitly because, inside the Runnable, a bare super call
        // would not refer to the activity's parent.
        ChannelsBlackListActivity.super.onBackPressed();
      }
    });
  }

  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      // screen orientation changed
      case 2:
        switch (ViewHelpers.getPreferredOrientation()) {
        case Configuration.ORIENTATION_PORTRAIT:
        	// Message 2 with a portrait preference starts a new instance of this activity with
        	// FLAG_ACTIVITY_NEW_TASK; other orientations and other message codes do nothing.
        	Intent intent = new Intent(ChannelsBlackListActivity.this, ChannelsBlackListActivity.class);
         	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         	startActivity(intent);
          break;
        }
        break;
      }
    }
  };

  public Handler getHandler() {
    return handler;
  }


	@Override
	public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
		super.cleanData(dataMessage);
	}

}
