/*
 * Screen that hosts the playable sources settings view inside the dashboard's main view, along
 * with a hidden "Saving..." overlay. When the user tries to leave with unsaved edits, leaving is
 * refused, the list is swapped for the overlay and a confirmation dialog opens. Confirming saves
 * the edits and cancelling discards them; either way, onBackPress restores the views and performs
 * the back navigation. A handler restarts this screen as a new task on message 2 when the
 * preferred orientation is portrait.
 */
package com.talralin.android.mobile.ui.settings.playablesources;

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
import com.talralin.android.api.model.IdFlag;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.utility.ViewHelpers;

import java.util.List;

public class PlayableSourcesActivity extends Dashboard {
    private PlayableSourcesView mPlayableSourcesView;
    private RelativeLayout mLoadingLayout;

    
    /**
     * Handles the leave confirmation. Saving passes false so the list is not refreshed on a screen
     * that is closing, and each of the three callback outcomes ends in onBackPress.
     */
    private DialogListener mDialogListener = new DialogListener()
    {
    	
        @Override
        public void onComplete(View view) 
        {       
        	PlayableSourcesActivity.this.mPlayableSourcesView.saveUserPreferences(false, new TalraLinClient.DefaultApiCallback<List<IdFlag>>() {

				@Override
				public void onCompleted(List<IdFlag> result) 
				{
					onBackPress();
				}

				@Override
				public void onException(Exception e) 
				{
					onBackPress();
				}

				@Override
				public void onApiException(ApiException e) 
				{
					onBackPress();
				}
				        	
			});
        }

        @Override
        public void onCancel() 
        {
        	
        	PlayableSourcesActivity.this.mPlayableSourcesView.clearUserPreferences();
        	onBackPress();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        this.mPlayableSourcesView = new PlayableSourcesView(this);
        this.mMainView.addView(this.mPlayableSourcesView);

        // fetchData inflates the list layout and starts loading; it also creates the pending-edit
        // list that canLeaveActivity checks, so it must run first.
        this.mPlayableSourcesView.fetchData();
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated without attaching, so the explicit addView below adds it; it starts hidden and
    	// is shown only while a leave confirmation is open.
    	mLoadingLayout = (RelativeLayout) inflater.inflate(R.layout.loading_view, this.mMainView, false);
		TextView saveText = (TextView) mLoadingLayout.findViewById(R.id.text_id);
		saveText.setText("Saving...");
		this.mMainView.addView(mLoadingLayout);
		this.mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    protected int getMainViewId() 
    {
        // A placeholder layout; the real content is added to mMainView in code.
        return R.layout.dummyview;
    }

    @Override
    protected boolean canLeaveActivity()
    {
    	// With pending edits, this returns false so leaving waits for the dialog, whose listener
    	// navigates back itself.
    	boolean canLeaveActivity = false;
    	if (this.mPlayableSourcesView != null && this.mPlayableSourcesView.needToSaveUserPreferences())
    	{
    		this.mPlayableSourcesView.setVisibility(View.GONE);
    		this.mLoadingLayout.setVisibility(View.VISIBLE);
    		DialogCreator.createPlayableSourcesConfirmation(this, mDialogListener);
    	} 
    	else 
    	{
    		canLeaveActivity = super.canLeaveActivity();
    	}
    	return canLeaveActivity;
    }

    /**
     * Only message 2 acts, and only when the preferred orientation is portrait: it starts a fresh
     * instance of this screen in a new task. Every other message and orientation is ignored.
     */
    private Handler handler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                default: 
                    break;
                case 2:
                {
                    switch (ViewHelpers.getPreferredOrientation())
                    {
                        case Configuration.ORIENTATION_PORTRAIT: 
                        {
                            // start portrait activity.
                            Intent intent = new Intent(PlayableSourcesActivity.this,
                                    PlayableSourcesActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            break;
                        }
                    }
                }
                break;
            }
        }
    };

    public Handler getHandler() 
    {
        return this.handler;
    }
    
    
    /**
     * Posts to the UI thread because it is reached from API callbacks as well as from dialog
     * callbacks. It undoes the view swap made in canLeaveActivity, then calls the inherited
     * onBackPressed directly.
     */
    private void onBackPress() 
    {
    	this.runOnUiThread(new Runnable() 
        {	
			@Override
			public void run() 
			{
				mPlayableSourcesView.setVisibility(View.VISIBLE);
				mLoadingLayout.setVisibility(View.GONE);
				PlayableSourcesActivity.super.onBackPressed();
				
			}
		});
    }
    
    @Override
    public void cleanData(DataCleanserFactory.DataMessage dataMessage)
    {
        super.cleanData(dataMessage);
    }
}
