/*
 * Shows the comments for one program and lets the user add, reply to and refresh them. onCreate
 * reads programId and an optional title from the intent. refreshComments then fetches comments on
 * a background thread through TalraLinClient, and the callback wraps each EpisodeComment in a
 * CommentsListItem and installs a fresh CommentViewAdapter on the UI thread. Each refresh also
 * schedules a single repeat fetch two minutes later and registers it for show-time data refreshes
 * through DataRefreshManager. The comment button and CreateCommentView take turns: one is shown
 * while the other is gone.
 */
package com.talralin.android.mobile.ui.metadata.comments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.EpisodeComment;
import com.talralin.android.api.model.EpisodeIntervalComment;
import com.talralin.android.mobile.R;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.utility.TextHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class CommentsActivity extends Dashboard  {
    private ListView mCommentsListView;
    private LinearLayout mCommentButton;
    private TextView mCommentsProgramTitle;
    private long mProgramId;
    private CommentViewAdapter mAdapter;
    private CreateCommentView mCreateCommentView;
    

    private TimerTask mRefreshDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        final Resources r = this.getResources();

        mCommentsProgramTitle = (TextView) findViewById(R.id.commentsProgramTitle);
        mCommentsListView = (ListView) findViewById(R.id.comments_list);
        mCommentButton = (LinearLayout) findViewById(R.id.comments_button);
        mCreateCommentView = (CreateCommentView) findViewById(R.id.createCommentView);
        // Gives the create view a reference to this activity. The view is used here without a null
        // check, so the layout must contain createCommentView.
        mCreateCommentView.setActivity(this);
        
        if (mCommentButton != null) {
			mCommentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//go to create comment view
					mCommentButton .setVisibility(View.GONE);
					mCreateCommentView .setVisibility(View.VISIBLE);
					
					mCreateCommentView .setFocus();
				}
			});
        }
        
        final Intent i = getIntent();
		if (i != null) {
		        // Without a programId extra the id is -1, and comments are still requested for it.
		        mProgramId = i.getLongExtra("programId", -1);
		        String titlePassedIn = i.getStringExtra("programTitle");
	        
		        if (!TextHelpers.isNullOrEmpty(titlePassedIn)) {
		                mCommentsProgramTitle.setText(titlePassedIn);

		                // larger title text on large landscape and extra-large screens
		                switch (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		                case Configuration.SCREENLAYOUT_SIZE_LARGE:
		                	// Only portrait breaks here; landscape has no break and falls into the
		                	// XLARGE case.
		                	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		                		break;
		                	}
		                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		                        if (mCommentsProgramTitle != null) {
		                                // Converts 18 sp to pixels with the display's scaled
		                                // density; for example, a density of 2.0 gives 36 px, and
		                                // the int cast drops any fraction.
		                                float textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
		                                                r.getDisplayMetrics());

		                                mCommentsProgramTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) textSizePx);
		                        }
		                        break;
		                }
		        } else {
		        	// With no title passed in, the title view is hidden.
		        	mCommentsProgramTitle.setVisibility(View.GONE);
		        	
		        }
		}

        refreshComments();
	}
	
	@Override
	protected int getMainViewId() {
		return R.layout.comments_view;
	}
	
	@Override
	 public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
		super.cleanData(dataMessage);
	}
	
	protected String getCommentsTitle()
	{
		return mCommentsProgramTitle.getText().toString();
	}
	
	protected long getProgramId()
	{
		return mProgramId;
	}

	/**
	 * Changes views directly, so callers must be on the UI thread, as the row's reply button click
	 * is.
	 */
	protected void replyToUser(long commentId, String userName) {
		mCommentButton .setVisibility(View.GONE);
		mCreateCommentView .setVisibility(View.VISIBLE);
		
		mCreateCommentView .replyToUser(commentId, userName);
	}

	/**
	 * Can be called from any thread, because the visibility swap is posted with runOnUiThread and
	 * the refresh starts its own thread.
	 */
	protected void addedComment() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCommentButton .setVisibility(View.VISIBLE);
				mCreateCommentView .setVisibility(View.GONE);
			}
		});
		
		refreshComments();
	}
	
	protected void refreshComments() {
		new Thread() {
			public void run() {
				getComments();
				
				// Two minutes: 1000 * 60 * 2 = 120000 ms.
				long delay = 1000 * 60 * 2;
				  startDataRefresh(delay);
			}
		}.start();
	}
	
	/**
	 * Must run on the UI thread because it sets the ListView adapter. Every fetch replaces the old
	 * adapter with a new one instead of updating it, and notify-on-change is turned off, so later
	 * add or remove calls on it would not redraw the list by themselves.
	 */
	private void populateAdapter(List<CommentsListItem> jsonListItem) {
	
		mAdapter = new CommentViewAdapter(this, R.layout.comments_list_item_view, jsonListItem);
	
		mAdapter.setNotifyOnChange(false);
	
		mCommentsListView.setAdapter(mAdapter);
	}
	
	/**
	 * Rows reuse a recycled view only when it is a CommentsListItemView and rebind it with
	 * setListItem; otherwise a new row view is built for this activity.
	 */
	private class CommentViewAdapter extends ArrayAdapter<CommentsListItem> {
	
	private List<CommentsListItem> mItems;
	
	public CommentViewAdapter(Context context, int textViewResourceId,
	                List<CommentsListItem> objects) {
	        super(context, textViewResourceId, objects);
	        mItems = objects;
	}
	
	@Override
	public int getCount() {
	        return mItems != null ? mItems.size() : 0;
	}
	
	@Override
	public CommentsListItem getItem(int position) {
	        return mItems != null && position >= 0 && position < mItems.size() ? mItems.get(position)
	                        : null;
	}
	
	@Override
	public long getItemId(int position) {
	        return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	        CommentsListItem listItem = getItem(position);
	        CommentsListItemView listItemView;
	        if (convertView != null && convertView instanceof CommentsListItemView) {
	                listItemView = (CommentsListItemView) convertView;
	                listItemView.setListItem(listItem);
	        } else {
	                listItemView = new CommentsListItemView(CommentsActivity.this, listItem);
	        }
	
	        return listItemView;
	}
	}
	    
	private void startDataRefresh(long delay) {
		// Each call creates a new task and replaces mRefreshDataTask, whose show-time registration
		// is cancelled. The task runs once after the delay and is also registered for show-time
		// data refreshes.
		if (mRefreshDataTask != null) {
			DataRefreshManager.cancelShowTimeDataRefresh(mRefreshDataTask);
		}
		mRefreshDataTask = new TimerTask() {
	                @Override
	                public void run() {
	                	getComments();
	                }
		};
		
		DataRefreshManager.scheduleOnce(delay, mRefreshDataTask);
		DataRefreshManager.registerForNewShowTimeDataRefresh(mRefreshDataTask);
	}
	    
	/**
	 * Runs asynchronously: onCompleted builds the item list on the callback's thread and hands
	 * only the adapter swap to the UI thread. The scheduled TimerTask calls only this method, so a
	 * timed fetch does not schedule another two-minute fetch.
	 */
	private void getComments() {
	    TalraLinClient.getInstance().getProgramComments(mProgramId, 50, null, null).beginExecute(new TalraLinClient.DefaultApiCallback<EpisodeIntervalComment>() {
            @Override
            public void onCompleted(EpisodeIntervalComment result) {
            	final List<CommentsListItem> items = new ArrayList<CommentsListItem>();   
            	for(EpisodeComment ec : result.EpisodeComments) {
            		items.add(new CommentsListItem(ec));
            	}
            	
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 populateAdapter(items);
					}
				});
            }
       });
	}
}
