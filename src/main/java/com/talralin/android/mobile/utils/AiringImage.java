/*
 * Builds one poster tile per recommendable for the horizontal strip that AiringItem manages.
 * filterAndRefresh passes a list to the base refresh on the activity's UI thread, then shows the
 * strip and hides the loading widget. For each item, createContextView inflates a tile and starts
 * loading cropped artwork sized by screen class. It shows a title only when no artwork exists, and
 * takes its badge and HD flag from the program format that comes first after sorting. destroy
 * cancels the pending data refresh and calls destroy on the main WebImageView of every tile still
 * in the strip.
 */
package com.talralin.android.mobile.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Series;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.comparators.AirTimeComparator;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.mobile.ui.OnNowView;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.UIHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.util.Collections;
import java.util.List;

public class AiringImage extends AiringItem<Recommendable> implements DataRefreshManager.DataRefreshListener {
	public static final int MAX_ROWS_TO_FETCH = 2000000;
	public static final int MIN_ROWS_TO_DISPLAY = 10;
	protected Activity mContext;
	
	public AiringImage(Activity context) {
		super(context);
		mContext = context;
	}

	/**
	 * Runs the refresh on the activity's UI thread: a post to this view from another thread is
	 * lost when it races the view's attachment to its window.
	 */
	public void filterAndRefresh(final List<Recommendable> recommendables) {
		// refresh skips rebuilding when the list equals the cached one, but the strip is still
		// made visible and the loading widget hidden in either case.
		final Runnable action = new Runnable() {

			@Override
			public void run() {
				refresh(recommendables);
				contextMenuPivot.setVisibility(View.VISIBLE);
				mLoadingWidget.setVisibility(View.GONE);
			}
			
		};
		mContext.runOnUiThread(action);
	}

	@Override
	public void destroy() {
		super.destroy();
		// The cancellation is keyed by OnNowView's class name, not by this class.
		DataRefreshManager.cancelDataRefresh(OnNowView.class.getName());
		if (contextMenuPivot != null) {
			View airingchild;
			// Each child is a tile; a child without an R.id.imageView view is skipped rather than
			// cast.
			for (int i = 0; i < contextMenuPivot.getChildCount(); i++) {
				airingchild = contextMenuPivot.getChildAt(i);
				WebImageView imageView = (WebImageView) airingchild.findViewById(R.id.imageView);
				if(imageView!=null)
					imageView.destroy();
			}
		}
	}

	@Override
	public void onDataRefreshTaskCompleted() {
	}

	private String getImageUrlForRecommendable(Recommendable recommendable) {
		String imageUrl;

		// The request size is always 150x230, whatever the screen; the on-screen crop size is
		// chosen separately in createContextView.
		imageUrl = recommendable.getImageUrl(150, 230);
		
		return imageUrl;
	}

	@Override
	public void onContextItemClicked(Recommendable item) {
		// A null item is ignored; otherwise the airing-click flag is cleared before the metadata
		// view opens.
		if(null != item){
			ViewHelpers.setAiringclick(false);
			ViewHelpers.showMetaDataView(mContext, item);
		}
	}

	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	@Override
	public View createContextView(Recommendable recommendable) {
		final String imageUrl = getImageUrlForRecommendable(recommendable);
		boolean dipslayNew = false;
		boolean dipslayHD = false;

		// Inflating with a null parent means the XML root's layout_ attributes are not applied to
		// the tile.
		final RelativeLayout v = (RelativeLayout) getInflater().inflate(R.layout.airing_view_item, null);
		WebImageView webImage = (WebImageView) v.findViewById(R.id.imageView);
		// reset runs before any URL is set; when imageUrl is null the tile keeps its reset image
		// and no load starts here.
		webImage.reset();
		if (imageUrl != null) {
			webImage.setImageUrl(imageUrl);
			webImage.setScaleType(ScaleType.FIT_XY);		
			int width = ViewHelpers.getPX(mContext, 133);
			int height = ViewHelpers.getPX(mContext, 175);
			// Only the size bits of screenLayout are compared: large and xlarge get 150x195 passed
			// to getPX, and every other class keeps 133x175.
			switch (getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				width = ViewHelpers.getPX(mContext, 150);
				height = ViewHelpers.getPX(mContext, 195);
				break;
			}
			webImage.setImageLoaderHandler(webImage.new CropImageLoaderHandler(width, height, true, 4));
			webImage.loadImage();
		}
		
		TextView textView = (TextView) v.findViewById(R.id.programInfo);
		if (textView != null) {
			Series series = recommendable.getSeries();
			Program program = recommendable.getProgram();
			// The same 150x230 request as the tile image decides whether series artwork exists; a
			// program has artwork when its ImageId is not -1.
			boolean hasSeriesImage = series != null && series.getImageUrl(150, 230) != null;
			boolean hasProgramImage = program != null && program.ImageId != -1;
			// Show the title text only when there is no artwork to identify the show
			boolean showTitle = !hasSeriesImage && !hasProgramImage;

			if (showTitle) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(UIHelpers.determineBestShowName(series, program));
			}
			else {
				textView.setVisibility(View.GONE);
			}
		}

		// Only the first format after sorting drives the badge and HD marker, and NEW is computed
		// only inside this block, so a new program with no formats shows no NEW marker.
		List<ProgramFormat> programFormats = recommendable.getProgramFormats();
		if (programFormats != null && programFormats.size() > 0) {
			final AirTimeComparator comparator = new AirTimeComparator();
			Collections.sort(programFormats, comparator);
			ProgramFormat programFormat = programFormats.get(0);
			dipslayHD = programFormat.IsHd;
			dipslayNew = (recommendable.getProgram() != null && recommendable.getProgram().isNew());
			final RelativeLayout programFormatImageLayout = (RelativeLayout) v.findViewById(R.id.programFormatImageLayout);
			// A format type with ImageId -1 hides the badge area; a type outside the five cases
			// also hides it, even though its badge image was already requested.
			if (programFormat.getProgramFormatType().ImageId != -1) {
				final WebImageView wih = (WebImageView) v.findViewById(R.id.programFormatImage);
				wih.setScaleType(ScaleType.FIT_XY);
				wih.setImageUrl(programFormat.getBadgeImageUrl(ViewHelpers.getPX(mContext, 100), ViewHelpers.getPX(mContext, 40)));
				wih.loadImage();
				programFormatImageLayout.setVisibility(View.VISIBLE);

				switch (programFormat.getType()) {
				case iTunes:
					programFormatImageLayout.setBackgroundResource(R.drawable.itunes_airing_background);
					break;
				case Amazon:
					programFormatImageLayout.setBackgroundResource(R.drawable.amazon_airing_background);
					break;
				case Dish:
					programFormatImageLayout.setBackgroundResource(R.drawable.dish_airing_background);
					break;
				case Netflix:
					programFormatImageLayout.setBackgroundResource(R.drawable.netflix_airing_background);
					break;
				case TiVo:
					programFormatImageLayout.setBackgroundResource(R.drawable.tivo_airing_background);
					break;
				default:
					programFormatImageLayout.setVisibility(View.GONE);
				}
				
			}
			else {
				programFormatImageLayout.setVisibility(View.GONE);
			}

		}
		
		// Both flags start false, so with no formats the HD and NEW markers are hidden.
		ImageView hdImage = (ImageView) v.findViewById(R.id.hdImage);
		if (hdImage != null) {
			hdImage.setVisibility(dipslayHD ? View.VISIBLE : View.GONE);
		}
		
		ImageView newImage = (ImageView) v.findViewById(R.id.newImage);
		if (newImage != null) {
			newImage.setVisibility(dipslayNew ? View.VISIBLE : View.GONE);
		}

		// Turning clipping off lets child views draw past the tile's bounds.
		v.setClipChildren(false);
		return v;
	}

	@Override
	public void loadContextView(View root) {
		// HorizontalLayout.addView reaches this through onViewLoadIfVisible; an image that has
		// already loaded is not fetched again.
		WebImageView wih = (WebImageView) root.findViewById(R.id.imageView);
		if (wih != null && !wih.isLoaded()) {
			wih.loadImage();
		}
	}
}
