/*
 * Renders one grid cell from a GridListItem: a cropped poster image, a name shown when there is no
 * image, HD and new badges, and a format badge whose background depends on the format type. The
 * constructor inflates the cell layout, caches its child views in a holder, and makes a click on
 * the poster show the item's metadata. setListItem stores the item and runs updateUI on the UI
 * thread. updateUI first clears the poster and badge images, because the grid adapter reuses these
 * views for other items. A null item renders an empty cell.
 */
package com.talralin.android.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.mobile.R;
import com.talralin.android.utility.TextHelpers;
import com.github.droidfu.widgets.WebImageView;

public class GridListItemView extends RelativeLayout
{

	/**
	 * Used to reach the UI thread in updateUI, and passed on when metadata is displayed.
	 */
	private Activity mActivity;

	/**
	 * Null while the adapter is waiting for the item's data; the cell then renders blank.
	 */
	private GridListItem mListItem;

	/**
	 * Filled once by setViewHolder, so updateUI avoids repeated view lookups.
	 */
	private GridItemViewHolder mViewHolder;

	/**
	 * Structure that will be used to store all the elements in a list item
	 * view.
	 */
	static class GridItemViewHolder
	{
		RelativeLayout programFormatImageLayout;
		WebImageView programFormatImageView;
		WebImageView webImageView;
		TextView seriesName;
		
		ImageView newImage;
		ImageView hdImage;
	}

	/**
	 * Constructor.
	 * 
	 * @param activity
	 */
	public GridListItemView(final Activity activity)
	{
		super(activity);

		mActivity = activity;

		
    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Because a non-null root is passed, the inflated children are attached to this view, and
    	// setViewHolder can find them.
    	inflater.inflate(R.layout.airing_view_item_tab, this);

		// This has to come before the listener below, which reads mViewHolder.
		setViewHolder();

		mViewHolder.webImageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// mListItem is read at click time, so a recycled view shows the metadata of
					// the item it currently holds, not the one it was built with.
					if (mListItem != null)
					{
						mListItem.displayMetadata(activity);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public void destroy()
	{
		// Releases the poster image view through the library's destroy; the badge image view is
		// not destroyed here.
		if (this.mViewHolder != null && this.mViewHolder.webImageView != null)
		{
			this.mViewHolder.webImageView.destroy();
		}
	}
	
	/**
	 * Set the list item to view.
	 * 
	 * @param listItem
	 */
	public void setListItem(GridListItem listItem)
	{
		this.mListItem = listItem;
		// The UI update is handed to runOnUiThread, so when called off the UI thread the views
		// change later, not before this method returns.
		updateUI();
	}
	
	public GridListItem getListItem()
	{
		return this.mListItem;
	}

	protected void updateUI()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			   // A recycled view may still show the previous item's badge, so the badge is hidden
			   // and its image cleared before anything is filled in.
			   if (mViewHolder.programFormatImageLayout.getVisibility() == View.VISIBLE) {
                    mViewHolder.programFormatImageLayout.setVisibility(View.GONE);
                    mViewHolder.programFormatImageView.reset();
               }

				// The poster is always reset, so a null item or an empty URL leaves no stale image
				// behind.
				mViewHolder.webImageView.reset();
				if (mListItem != null)
				{
				    
				    String imageUrl = mListItem.getImageUrl();
				    
					if (!TextHelpers.isNullOrEmpty(imageUrl))
				    {
				        Resources r = getResources();
    	                // The crop target is 150×195 dp converted to pixels. For example, at
    	                // density 2.0 this gives 300×390 px.
    	                float dp_w = 150;
    	                int px_w = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
    	                            dp_w, r.getDisplayMetrics()));
    	                float dp_h = 195;
    	                int px_h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_h,
    	                            r.getDisplayMetrics()));
    	                

    	                mViewHolder.webImageView.setImageLoaderHandler(mViewHolder.webImageView
    	                        .new CropImageLoaderHandler(
    	                        px_w, px_h, true, 6));
    	                
    	                
        				mViewHolder.webImageView.setImageUrl(imageUrl);
    					mViewHolder.webImageView.loadImage();

    					
				    }
			    }
				
				// The name replaces the image only when both hasSeriesImage and hasProgramImage
				// are false; in every other case, including a null item, it is hidden.
				if (mListItem != null && !mListItem.hasSeriesImage() && !mListItem.hasProgramImage())
				{
                    mViewHolder.seriesName.setText(mListItem.getName());
                    mViewHolder.seriesName.setVisibility(View.VISIBLE);
				}
				else
				{
				    mViewHolder.seriesName.setVisibility(View.GONE);
				}

				// A null item hides both the HD and the new badge.
				mViewHolder.hdImage.setVisibility(mListItem != null && mListItem.isHd() ? View.VISIBLE : View.GONE);
				mViewHolder.newImage.setVisibility(mListItem != null && mListItem.isNew() ? View.VISIBLE : View.GONE);
		
				ProgramFormat format = mListItem == null ? null : mListItem.getProgramFormat();
				
				if (format != null)
				{
	                // Only a format type with a positive ImageId gets a badge; otherwise the
	                // layout is hidden with a transparent background.
	                if (format.getProgramFormatType().ImageId > 0)
	                {
	                    String url = format.getBadgeImageUrl(100, 40);
	                    
	                    if (!TextHelpers.isNullOrEmpty(url))
	                    {
	                        mViewHolder.programFormatImageView.setImageUrl(url);
	                        mViewHolder.programFormatImageView.loadImage();
	                    }
	                    // The layout is made visible before the switch, and the default branch
	                    // hides it again for format types without a background.
	                    mViewHolder.programFormatImageLayout.setVisibility(View.VISIBLE);

	                    // Each known format type gets its own background drawable behind the badge
	                    // image.
	                    switch (format.getType())
	                    {
	                        case iTunes:
	                            mViewHolder.programFormatImageLayout
	                                    .setBackgroundResource(R.drawable.itunes_airing_background);
	                            break;
	                        case Amazon:
	                            mViewHolder.programFormatImageLayout
	                                    .setBackgroundResource(R.drawable.amazon_airing_background);
	                            break;
	                        case Dish:
	                            mViewHolder.programFormatImageLayout
	                                    .setBackgroundResource(R.drawable.dish_airing_background);
	                            break;
	                        case Netflix:
	                            mViewHolder.programFormatImageLayout
	                                    .setBackgroundResource(R.drawable.netflix_airing_background);
	                            break;
	                        case TiVo:
	                            mViewHolder.programFormatImageLayout
	                                    .setBackgroundResource(R.drawable.tivo_airing_background);
	                            break;
	                        default:
	                            mViewHolder.programFormatImageLayout
	                                    .setBackgroundResource(android.R.color.transparent);
	                            mViewHolder.programFormatImageLayout.setVisibility(View.GONE);
	                            break;

	                    }

	                }
	                else
	                {
	                    mViewHolder.programFormatImageLayout.setBackgroundResource(android.R.color.transparent);
	                    mViewHolder.programFormatImageLayout.setVisibility(View.GONE);
	                }
				}
				
			}
		});

	}

	/**
	 * Set the view holder so we have all the elements to populate.
	 */
	private void setViewHolder()
	{
		mViewHolder = new GridItemViewHolder();
		mViewHolder.programFormatImageLayout = (RelativeLayout) findViewById(R.id.programFormatImageLayout);
		mViewHolder.programFormatImageView = (WebImageView)findViewById(R.id.programFormatImage);
		mViewHolder.programFormatImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mViewHolder.webImageView = (WebImageView) findViewById(R.id.imageView);
		mViewHolder.webImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mViewHolder.seriesName = (TextView) findViewById(R.id.programInfo);
		mViewHolder.hdImage = (ImageView) findViewById(R.id.hdImage);
		mViewHolder.newImage = (ImageView) findViewById(R.id.newImage);
	}

}
