/*
 * Shows one program's details and rebuilds its whole layout each time new data arrives. setProgram
 * loads the series and then the program formats on a background thread, from the client cache or
 * by an async request. Each result is stored in mSeries, mProgram or mProgramFormats and posts
 * UPDATE_UI to updateHandler, so updateUI runs on the thread that created the view. updateUI then
 * requests watchlist items, whose callback posts UPDATE_WATCHLIST_TEXT to fill in the alert label.
 * A Watchlist message to cleanData posts FETCH_WATCHLISTS to refresh that label.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleaner;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.ProgramFormatsInfo;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.Subscriptions;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.ProgramWatchlistAlertSettingsDialog;
import com.talralin.android.mobile.ui.dialog.SeriesWatchlistAlertSettingsDialog;
import com.talralin.android.mobile.ui.metadata.comments.CommentsActivity;
import com.talralin.android.mobile.ui.socialnetwork.FacebookView;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.TextHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProgramView extends RelativeLayout implements DataCleaner
{
	private static final String LOG_TAG = ProgramView.class.getName();
	
	/**
	 * Message codes for ProgramViewHandler; all three are posted as messages so that view work
	 * runs on the handler's thread.
	 */
	private static final int UPDATE_WATCHLIST_TEXT = 1;
	private static final int FETCH_WATCHLISTS = 2;
	private static final int UPDATE_UI = 3;
	
	private Series mSeries;
	private Program mProgram;
	private List<ProgramFormat> mProgramFormats;
	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * Created lazily by updateWatchlistText. updateUI resets it to null because removeAllViews
	 * drops the old TextView, and the next label update must find and wire the newly inflated one.
	 */
	TextView mWatchlistTextView;
	/**
	 * A Handler built with the no-argument constructor binds to the looper of the thread that runs
	 * the field initializer, normally the UI thread that constructs the view.
	 */
	ProgramViewHandler updateHandler = new ProgramViewHandler();
	
	/**
	 * Reassigned on every updateUI from the inflated layout, so it is null until the first rebuild
	 * has run.
	 */
	public UserCheckinView mUserCheckin;
	
	public ProgramView(Activity activity)
	{
		super(activity);
		
		mActivity = activity;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * loadSeries and loadProgramFormats run one after the other on one new thread. Each can post
	 * UPDATE_UI, so the layout may be built twice, once without formats and once with them.
	 */
	public void setProgram(final Program program)
	{
		mProgram = program;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadSeries();
				loadProgramFormats();
			}}
		).start();
	}
	
	/**
	 * Discards all child views and inflates again, so any state held by the old children is lost
	 * on each rebuild.
	 */
	private void updateUI()
	{
		mWatchlistTextView = null;
		removeAllViews();
		
		Configuration config = getResources().getConfiguration();
		
		// On LARGE screens with a non-zero preferred orientation the full layout is used.
		// Otherwise LARGE falls through to the XLARGE rule, which uses the no-series layout when
		// SeriesId is not positive.
		switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
		{
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if (ViewHelpers.getPreferredOrientation() != 0)
				{
					mInflater.inflate(R.layout.metadata_program_view, this, true);
					break;
				}
				
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				if (mProgram != null && mProgram.SeriesId > 0)
				{
					mInflater.inflate(R.layout.metadata_program_view, this, true);
				}
				else
				{
					mInflater.inflate(R.layout.metadata_program_view_no_series, this, true);
				}
				
				break;
			
			default:
				mInflater.inflate(R.layout.metadata_program_view, this, true);				
		}
		
		loadHeaderView();
		loadImageView();
		
		final LinearLayout programTopInfoLayout = (LinearLayout)findViewById(R.id.program_top_info);
		final TextView seasonEpisodeTextView = (TextView)findViewById(R.id.season_episode_info);
		final ImageView newProgramImageView = (ImageView)findViewById(R.id.program_new_image);		
		mUserCheckin = (UserCheckinView)findViewById(R.id.metaview_watched_id);
		
		if (mProgram != null)
		{
			// The top row stays visible if the program is new or either number is non-negative,
			// but the text needs both to be positive. Example: Season 0, Episode 3 keeps the row
			// and hides the text.
			if (mProgram.isNew() || mProgram.SeasonNumber >= 0 || mProgram.EpisodeNumber >= 0)
			{
				if ( (mProgram.SeasonNumber > 0) && (mProgram.EpisodeNumber > 0) )
					seasonEpisodeTextView.setText(String.format("Season %d : Episode %d", mProgram.SeasonNumber, mProgram.EpisodeNumber));
				else
					seasonEpisodeTextView.setVisibility(View.GONE);
				newProgramImageView.setVisibility( (mProgram.isNew() ? View.VISIBLE : View.GONE) );					
			}
			else
			{
				programTopInfoLayout.setVisibility(View.GONE);
			}
			
			if (mProgram != null && mUserCheckin != null)
				mUserCheckin.setProgram(mProgram);
			
			final TextView programDescriptionTextView = (TextView)findViewById(R.id.program_description);
			
			String description = "";
			
			if (mProgram.OriginalAirDate != 0)
			{
			    // Adds 12 hours (43,200,000 ms) before formatting, so a timestamp at midnight UTC
			    // still formats on the same calendar day in zones up to 12 hours away.
			    Date airDate = new Date(mProgram.OriginalAirDate + (60 * 60 * 12 * 1000));
				String airDateString;
			    // A DatePrecision of 0 shows the full date; any other value shows only the year.
			    if (mProgram.DatePrecision == 0)
			    {
			    	airDateString = DateFormat.format("MMMM d, yyyy", airDate).toString();
			    }
			    else
			    {
			    	airDateString = DateFormat.format("yyyy", airDate).toString();
			    }
				
				description = description + String.format("(%s) ", airDateString);
			}
			
			if (mProgram.Title.length() > 0)
				description += String.format("\"%s\"", mProgram.Title);
			
			if (mProgram.Description.length() > 0)
			{
				if (description.length() > 0)
					description += " - ";
				description += mProgram.Description;
			}
				
			// Example: air date March 4, 2010, title Pilot, description "Intro", first duration 60
			// gives (March 4, 2010) "Pilot" - Intro 60 min.
			String durationString = displayDuration();
			if (durationString.length() > 0)
				description = description + " " + durationString;
			
			programDescriptionTextView.setText(description);
			
			// The tuning view is only filled once the formats have arrived; its check-in callback
			// marks the check-in view as checked in.
			if (mProgram != null && mProgramFormats != null)
			{
				ProgramTuningView tuningView = (ProgramTuningView)findViewById(R.id.program_tuning_view);
				tuningView.setProgramFormats(mProgram, mProgramFormats, new UserCheckinListener() {
					
					@Override
					public void onUserCheckin() 
					{
						mUserCheckin.modifyUserCheckin(true);
					}
				});
			}
			
			// Runs on every rebuild, because the new layout's watchlist label starts out empty.
			fetchWatchlists();
		}
		
		final ImageButton shareButton = (ImageButton)findViewById(R.id.metaview_share_fb);
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0) 
			{
				String Name = "";
				String ImageUrl = "";
				
				// The name is "Series: Title" when a series is loaded, otherwise just the title.
				// The image is the 100x100 series image, falling back to the program image.
				if (mSeries != null && mProgram != null)
				{
					Name = String.format("%s: %s", mSeries.Name, mProgram.Title);
				}
				
				if (Name.length() == 0 && mProgram != null)
				{
					Name = mProgram.Title;
				}
				
				if (mSeries != null)
				{
					ImageUrl = mSeries.getImageUrl(100, 100);
				}
				
				if (ImageUrl == null || ImageUrl.length() == 0)
				{
					ImageUrl = mProgram.getImageUrl(100, 100);
				}
				
				Intent intent = new Intent(mActivity, FacebookView.class);
				intent.putExtra("Name", Name);
				intent.putExtra("ImageUrl", ImageUrl);
				mActivity.startActivity(intent);
			}
		});
		
		final ImageButton seriesChatButton = (ImageButton)findViewById(R.id.metaview_comment_series);
		seriesChatButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) {
				String Name = "";
				if (mSeries != null && mProgram != null)
				{
					Name = String.format("%s: %s", mSeries.Name, mProgram.Title);
				}
				
				if (Name.length() == 0 && mProgram != null)
				{
					Name = mProgram.Title;
				}
				
				// Starting an activity from the application context rather than an Activity needs
				// FLAG_ACTIVITY_NEW_TASK.
				Intent commentsIntent = new Intent(mActivity.getApplicationContext(), CommentsActivity.class);
				commentsIntent.putExtra("programId", mProgram.Id);
				commentsIntent.putExtra("programTitle", Name);
				commentsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.getApplicationContext().startActivity(commentsIntent);
			}
		});
	}
	
	/**
	 * Returns the first positive duration in list order. Example: formats with 0 and 45 minutes
	 * give "45 min."; no formats or no positive value gives an empty string.
	 */
	private String displayDuration()
	{
		String durationString = "";
		
		if (mProgramFormats != null)
		{
			for (ProgramFormat format : mProgramFormats)
			{
				if (format.DurationMinutes > 0)
				{
					durationString = String.format("%d min.", format.DurationMinutes);
					break;
				}
			}
		}
		
		return durationString;
	}
	
	private void loadSeries()
	{
		// The cache is checked first. On a miss, the async callback accepts only a single result
		// whose id matches the program's SeriesId.
		if (mProgram != null && mProgram.SeriesId > 0)
		{
			mSeries = TalraLinClient.getInstance().getCachedSeries(mProgram.SeriesId);
			
			if (mSeries != null)
			{
				mProgram.Series = mSeries;
				updateHandler.sendEmptyMessage(UPDATE_UI);
			}
			else
			{
				List<Long> ids = new ArrayList<Long>();
				ids.add(mProgram.SeriesId);
				
				TalraLinClient.getInstance().getSeries(ids)
					.beginExecute(new TalraLinClient.DefaultApiCallback<List<Series>>() 
				{
					@Override
					public void onCompleted(List<Series> series) 
					{
						if (series != null && series.size() == 1)
						{
							Series tSeries = series.get(0);
							if (tSeries.Id == mProgram.SeriesId)
							{
								mSeries = tSeries;
								mProgram.Series = mSeries;
								updateHandler.sendEmptyMessage(UPDATE_UI);
							}
						}
					}
				});
			}
		}
		else if (mSeries != null)
		{
			mProgram.Series = mSeries;
			updateHandler.sendEmptyMessage(UPDATE_UI);
		}
	}
	
	private void loadProgramFormats()
	{
		if (mProgram != null)
		{
			ArrayList<Long> list = new ArrayList<Long>();
			list.add(mProgram.Id);
			
			// Current time rounded down to the half hour
			final long start = (System.currentTimeMillis() / 1800000) * 1800000;
			
			// The half-hour-aligned start keeps the cache lookup and the network request on the
			// same time window. Example: 10:47 becomes 10:30.
			HashMap<Long, List<ProgramFormat>> programFormats = TalraLinClient.getInstance().getCachedProgramFormats(list, start, 10);
			
			if (programFormats != null && programFormats.size() > 0)
			{
				// Only the current program's list is taken from the map, and it is passed through
				// the invalid-station filter the same way as on the network path.
				mProgramFormats = ProgramFormat.filterForInvalidStations(programFormats.get(mProgram.Id));
				updateHandler.sendEmptyMessage(UPDATE_UI);
			}
			else
			{
				final long programId = mProgram.Id;
				
				// The request is started from its own thread; its callback keeps only entries
				// whose ProgramId matches and merges their formats into one list.
				Thread t = new Thread()
				{
					public void run()
					{
						TalraLinClient.getInstance()
							.getProgramFormats(DataHelpers.toList(new Long[] { programId }), start)
							.beginExecute(new TalraLinClient.DefaultApiCallback<List<ProgramFormatsInfo>>() 
						{
							@Override
							public void onCompleted(List<ProgramFormatsInfo> infoList) 
							{
								List<ProgramFormat> formats = new ArrayList<ProgramFormat>();
								
								for (ProgramFormatsInfo info : infoList)
								{
									if (mProgram.Id == info.ProgramId)
									{
										for (ProgramFormat format : info.Formats)
											formats.add(format);
									}
								}

								mProgramFormats = ProgramFormat.filterForInvalidStations(formats);
								updateHandler.sendEmptyMessage(UPDATE_UI);
							}
						});
					}
				};
				
				t.start();
			}
		}
	}
	
	private void loadHeaderView()
	{
		HeaderView headerView = (HeaderView)findViewById(R.id.metadataHeaderView);
		if (headerView != null && mProgram != null)
		{
			headerView.loadheaderView(true, mProgram);
			headerView.invalidate();
		}
	}
	
	/**
	 * Chooses a pixel size from the screen class, then picks an image URL. The order is the series
	 * image, then the series landscape ensemble image, then the program image. Nothing loads if
	 * all three are empty.
	 */
	private void loadImageView()
	{
		WebImageView programImageView = (WebImageView)findViewById(R.id.backgroundImageView);
		if (programImageView != null)
		{
			Display disp = mActivity.getWindowManager().getDefaultDisplay();
			int width = 0, height = 0;
			
			Configuration cfg =  getResources().getConfiguration();
			getResources();
			
			switch (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	        {
	            case Configuration.SCREENLAYOUT_SIZE_LARGE:
	            	// LARGE screens with a non-zero preferred orientation use the full display
	            	// size. Otherwise they use fixed sizes, converted through ViewHelpers.getPX:
	            	// 209x275 for LARGE and 266x355 for XLARGE.
	            	if (ViewHelpers.getPreferredOrientation() != 0)
	    			{
	    				width = disp.getWidth();
	    				height = disp.getHeight();
	    				break;
	    			}
	            	width = 209;
	            	height = 275;
	            	width = ViewHelpers.getPX(mActivity, width);
	            	height = ViewHelpers.getPX(mActivity, height);
	            	break;
	            	
	            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	            	width = 266;
					height = 355;
					width = ViewHelpers.getPX(mActivity, width);
					height = ViewHelpers.getPX(mActivity, height);
	                break;
	                
	            default:
	            	width = disp.getWidth();
	    			height = disp.getHeight();
	            	
	                break;
	        }
			
			String imageUrl = "";
			
			if (mSeries != null)
			{
				imageUrl = mSeries.getImageUrl(width, height);
				
				if (TextHelpers.isNullOrEmpty(imageUrl))
				{
					if (mSeries.LandscapeEnsembleImageId > 0)
					{
						imageUrl = TalraLinClient.getImageUrl(mSeries.LandscapeEnsembleImageId, 0, width, height);
					}
				}
			}
			
			if (mProgram != null && (imageUrl == null || imageUrl.length() == 0))
			{
				imageUrl = mProgram.getImageUrl(width, height);
			}

			if (imageUrl != null && imageUrl.length() > 0)
			{
				// The crop handler gets the same size used to build the URL, so the loaded image
				// is cropped to the requested size.
				programImageView.setImageLoaderHandler(programImageView.new CropImageLoaderHandler(width, height, true, 4));
				programImageView.setImageUrl(imageUrl);
				programImageView.loadImage();
			}
			else
			{
				Logger.Log.v(LOG_TAG, "null imageUrl for %d %d", width, height);
			}
		}
	}
	
	/**
	 * Alerts are keyed by the loaded series id, else the program's SeriesId, else the program id.
	 * Reminder 1, 2 and 3 map to labels; a missing item or any other value leaves "Alerts are
	 * off". That label also selects the grey color and the off icon.
	 */
	private void updateWatchlistText(Subscriptions subs)
	{
		Logger.Log.v(LOG_TAG, "updateWatchlistText");
		long itemId = -1;
		
		if (mSeries != null)
		{
			itemId = mSeries.Id;
		}
		else if (mProgram != null)
		{
			if (mProgram.SeriesId > 0)
			{
				itemId = mProgram.SeriesId;
			}
			else
			{
				itemId = mProgram.Id;
			}
		}
		
		String text = "Alerts are off";
		final String textAlertOff = text;
		
		if (subs.WatchlistItems.containsKey(itemId))
		{
			WatchlistItem watchlistItem = subs.WatchlistItems.get(itemId);
			
			switch (watchlistItem.Reminder)
			{
				case 1:
					text = "Alerts for new airings";
					break;
					
				case 2:
					text = "Alerts for all airings";
					break;
					
				case 3:
					text = "Alerts for unwatched airings";
					break;
					
				default:
					
					break;
			}
		}
		
		if (mWatchlistTextView == null)
		{
			mWatchlistTextView = (TextView)findViewById(R.id.watchlist_text);
			// The listener reads mProgram and mSeries when clicked, so it sees whatever data later
			// loads replaced.
			mWatchlistTextView.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if (mProgram.SeriesId > 0)
					{
						new SeriesWatchlistAlertSettingsDialog(mActivity, mSeries);
					}
					else
					{
						new ProgramWatchlistAlertSettingsDialog(mActivity, mSeries, mProgram);
					}
				}
			});
		}
		
		Drawable leftDrawable = mActivity.getResources().getDrawable(R.drawable.alerts_on);
		mWatchlistTextView.setTextColor(Color.parseColor("#E78A27"));
		
		if (text.equals(textAlertOff))
		{
			leftDrawable = mActivity.getResources().getDrawable(R.drawable.alerts_off);
			mWatchlistTextView.setTextColor(Color.parseColor("#7f7f7e"));
		}
		
		// setCompoundDrawables uses the drawable's existing bounds, unlike the intrinsic-bounds
		// variant. Copying the old icon's bounds keeps the swapped icon the same size.
		Drawable[] drawables = mWatchlistTextView.getCompoundDrawables();
		if (drawables.length > 0)
		{
			Drawable oldDrawable = drawables[0];
			
			if (oldDrawable != null)
			{
				leftDrawable.setBounds(oldDrawable.getBounds());
			}
		}
		
		mWatchlistTextView.setCompoundDrawables(leftDrawable, null, null, null);
		mWatchlistTextView.setText(text);
	}
	
	private void fetchWatchlists()
	{
		TalraLinClient.getInstance().getWatchlistItems(new TalraLinClient.DefaultApiCallback<Subscriptions>() 
		{
			@Override
			public void onCompleted(Subscriptions subscriptions) 
			{
				Message msg = new Message();
				msg.what = UPDATE_WATCHLIST_TEXT;
				msg.obj = subscriptions;
				
				updateHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Routes each message code to its method on the handler's looper thread; unknown codes are
	 * ignored.
	 */
	class ProgramViewHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Logger.Log.v(LOG_TAG, "handleMessage %s", msg);
			switch (msg.what)
			{
				case UPDATE_WATCHLIST_TEXT:
					updateWatchlistText((Subscriptions)msg.obj);
					break;
				case FETCH_WATCHLISTS:
					fetchWatchlists();
					break;
				case UPDATE_UI:
					updateUI();
					break;
			}
		}
	}

	/**
	 * Only Watchlist messages matter here. Posting FETCH_WATCHLISTS moves the new request onto the
	 * handler thread rather than the caller's.
	 */
	@Override
	public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
		if (dataMessage.equals(DataCleanserFactory.DataMessage.Watchlist))
		{			
			updateHandler.sendEmptyMessage(FETCH_WATCHLISTS);
		}
	}
	
	/**
	 * Needs updateUI to have run and the inflated layout to contain the check-in view, since
	 * mUserCheckin is set there.
	 */
	public void addUserCheckin()
	{
		mUserCheckin.modifyUserCheckin(true);
	}
	
    /**
     * Passed to ProgramTuningView so that a check-in there also marks this view's check-in
     * control.
     */
    public interface UserCheckinListener
    {
        public void onUserCheckin();
    }
}
