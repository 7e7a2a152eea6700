/*
 * Dashboard row of Recommendable items shown as image tiles, with a title, an airing line, a
 * progress bar and HD and new badges, plus a separate info view that follows the current item. It
 * fills in the DashboardListView hooks. populateAdapter builds or refills the adapter and updates
 * the info view, and moveList updates the info view after a short delay when the current program
 * changes. The select key opens the metadata screen for the item at mCurrentItem. The adapter
 * enlarges the tile at mCurrentItem, and refresh redraws it explicitly because automatic change
 * notification is turned off. Subclasses supply startDataRefresh and fetchData.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.utility.ViewHelpers;
import com.talralin.android.utility.TextHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.util.List;

public abstract class RecommendableDashboardListView extends DashboardListView<Recommendable>
{

	public RecommendableDashboardListView(Dashboard context) {
		super(context);
	}

	/**
	 * Opens the metadata screen for the item at mCurrentItem, passing its program id, series id
	 * and oldest air time. Returns false when there is no adapter or item.
	 */
	@Override
	public boolean onSelect(View selectedView) {
		
		boolean handled = false;
		if(mAdapter != null)
		{
			final Recommendable recommendable = mAdapter.getItem(mCurrentItem);
			if(recommendable != null)
			{
				ViewHelpers.showMetaData(mDashboard, recommendable.getProgramId(), recommendable.SeriesId, recommendable.getOldestAirTime());
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * After the base class moves the list, the info view switches to the new item only when its
	 * program id differs from the one already shown. The switch is posted 100 ms later on this
	 * view, and nothing is scheduled while the info view holds no item.
	 */
	@Override
	protected void moveList(int position)
	{
		super.moveList(position);
		
		if(mAdapter != null)
		{
			Recommendable recommendable = mAdapter.getItem(position);
			final Recommendable currentRecommendable = mDashboardItemInfoView.getRecommendable();
			
			if(currentRecommendable != null && currentRecommendable.getProgram().Id != recommendable.getProgram().Id)
			{
				// Final copies let the posted Runnable reach the item and this view when it runs
				// later.
				final Recommendable fRecommendable = recommendable;
				final RecommendableDashboardListView refRecommendableDashboardListView = RecommendableDashboardListView.this;
				postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						refRecommendableDashboardListView.mDashboardItemInfoView.setRecommendable(fRecommendable);
						refRecommendableDashboardListView.mDashboardItemInfoView.invalidate();
					}
				}, 100);
			}
		}
	}

	/**
	 * The first call creates the adapter with notify-on-change turned off, so adapter edits do not
	 * redraw the list by themselves. Either way the info view then shows the item at mCurrentItem
	 * and the loading image is hidden.
	 */
	@Override
	protected void populateAdapter(List<Recommendable> recommendables)
	{
		if(mAdapter == null)
		{
			mAdapter = new RecommendableAdapter(mDashboard, R.layout.gtv_dashboard_list_item, recommendables);
			mAdapter.setNotifyOnChange(false);
			mListView.setAdapter(mAdapter);
		}
		else
		{
			mAdapter.setItems(recommendables);
		}
		
		final Recommendable recommendable = mAdapter.getItem(mCurrentItem);
		if(recommendable != null)
		{
			mDashboardItemInfoView.setRecommendable(recommendable);
		}
		
		hideLoadingImage();
	}

	/**
	 * Marks the row selected, redraws the tiles so the enlarged one matches mCurrentItem, and
	 * resets the info view to that item.
	 */
	@Override
	public void refresh()
	{
		if(!isSelected())
		{
			setSelected(true);
		}
		
		if(mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
		
		if(mDashboardItemInfoView != null && mAdapter != null && mListView != null)
		{
			mDashboardItemInfoView.setRecommendable(mAdapter.getItem(mCurrentItem));
		}
	}

	@Override
	protected abstract void startDataRefresh(long datetime);
	
	@Override
	protected abstract void fetchData();
	
	/**
	 * Reuses DashboardListItemView rows and their DashboardItemViewHolder tag, so view lookups and
	 * image-loader setup happen once per row view.
	 */
	private class RecommendableAdapter extends DashboardListView<Recommendable>.DashboardListViewAdapter 
	{
		public RecommendableAdapter(Context context, int textViewResourceId, List<Recommendable> objects) 
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			DashboardListItemView.DashboardItemViewHolder holder;
			DashboardListItemView dashboardItemView;
			// Any recycled view that is not a DashboardListItemView is ignored, and a new item
			// view with a fresh holder is built and tagged.
			if (convertView != null && convertView instanceof DashboardListItemView)
			{
				dashboardItemView = (DashboardListItemView) convertView;
				holder = (DashboardListItemView.DashboardItemViewHolder) dashboardItemView.getTag();
			}
			else
			{
				dashboardItemView = new DashboardListItemView(mDashboard);
				holder = new DashboardListItemView.DashboardItemViewHolder();
							
				holder.imageView = (WebImageView) dashboardItemView.findViewById(R.id.gtv_imageView);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.imageView.setImageLoaderHandler(holder.imageView.new CropImageLoaderHandler(600, 300, true, 4));
				holder.programTitle = (TextView) dashboardItemView.findViewById(R.id.gtv_programTitle);
				holder.programAiring = (TextView) dashboardItemView.findViewById(R.id.gtv_programAiring);
				
				holder.programProgressLayout = (RelativeLayout)dashboardItemView.findViewById(R.id.gtv_programProgressLayout);
				
				holder.programProgressBar = (ProgressBar) dashboardItemView.findViewById(R.id.gtv_programProgress);
				holder.programProgressBar.setProgressDrawable(mDashboard.getResources().getDrawable(R.drawable.gtv_btv_program_progress_bar));
				holder.hdImage = (ImageView) dashboardItemView.findViewById(R.id.gtv_hdImage);
				holder.newImage = (ImageView) dashboardItemView.findViewById(R.id.gtv_newImage);
							
				dashboardItemView.setTag(holder);
			}

			// Positions past the end of the item list still return a view, hidden with INVISIBLE
			// so it keeps its space.
			if(getItems().size() <= position)
			{
				dashboardItemView.setVisibility(View.INVISIBLE);
			}
			else
			{
				dashboardItemView.setVisibility(View.VISIBLE);

				final Recommendable recommendable = (Recommendable)getItems().get(position);
				// Rebinding is skipped when the row already holds this same object, compared by
				// reference, so its image is not reloaded.
				if(recommendable != dashboardItemView.getRecommendable())
				{
					dashboardItemView.setRecommendable(recommendable);
					displayRecommendable(holder, recommendable);
				}

				// Enlarge and highlight the current item
				if(position == mCurrentItem)
				{
					// A zero-duration scale to 1.2 with fill-after keeps the current tile drawn at
					// 120% until clearAnimation. Its bottom padding becomes 65, against 10 for the
					// other tiles.
					ScaleAnimation scale = new ScaleAnimation(1.2f, 1.2f, 1.2f, 1.2f); 
					scale.setFillAfter(true);
					scale.setFillEnabled(true); 
					scale.setDuration(0);
					dashboardItemView.setAnimation(scale);
					dashboardItemView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 65);
					holder.imageView.setBackgroundDrawable(mDashboard.getResources().getDrawable(R.drawable.gtv_dashboard_item_view_background));
				}
				else 
				{
					dashboardItemView.clearAnimation();
					dashboardItemView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), 10);
					holder.imageView.setBackgroundColor(mDashboard.getResources().getColor(android.R.color.transparent));
				}
			}
			
			return dashboardItemView;
		}

		
		/**
		 * The title falls back from the program's series name to the series' Name, then to the
		 * program Title. Each step is taken only when the previous value is null or empty.
		 */
		private void displayRecommendable(DashboardListItemView.DashboardItemViewHolder holder, Recommendable recommendable)
		{
			holder.imageView.setImageUrl(recommendable.getImageUrl(600, 800));
			holder.imageView.loadImage();

			String title = recommendable.getProgram().getSeriesName();
			if (TextHelpers.isNullOrEmpty(title) && recommendable.getSeries() != null)
			{
				title = recommendable.getSeries().Name;
			}
			if (TextHelpers.isNullOrEmpty(title))
			{
				title = recommendable.getProgram().Title;
			}
			holder.programTitle.setText(title);
			
			List<ProgramFormat> programFormats = recommendable.getProgramFormats();
			// Progress views are hidden on every bind, so a recycled tile does not keep the bar
			// from its previous item.
			holder.programProgressLayout.setVisibility(View.GONE);
			holder.programProgressBar.setVisibility(View.GONE);
						
			boolean isHD = false;
			boolean isNew = false;
			// Only the first format drives the airing text and the HD badge. The new badge can
			// only appear when at least one format exists.
			if(programFormats != null && programFormats.size() > 0)
			{
				ProgramFormat programFormat = programFormats.get(0);
				holder.programAiring.setText(programFormat.toString() + "          ");
				isHD = programFormat.IsHd;
				isNew = recommendable.getProgram().isNew();
				
				// For a watchable scheduled airing the bar shows the elapsed share: 15 of 60
				// minutes left is 25 percent remaining, so progress is 75.
				if(programFormat.isWatchable() && programFormat.getType() == ProgramFormat.Type.ScheduledFormat)
				{
					int timeLeft = programFormat.timeLeftMin();
					int totalDuration = programFormat.DurationMinutes;
					double percentage = ((double)timeLeft / (double)totalDuration) * 100;
					holder.programProgressBar.setProgress(100 - (int) percentage);
					holder.programProgressLayout.setVisibility(View.VISIBLE);
					holder.programProgressBar.setVisibility(View.VISIBLE);
				}
			}
			
			holder.hdImage.setVisibility(isHD ? View.VISIBLE : View.GONE);
			holder.newImage.setVisibility(isNew ? View.VISIBLE : View.GONE);
		}
	}
}
