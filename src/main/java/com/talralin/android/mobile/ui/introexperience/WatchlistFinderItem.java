package com.talralin.android.mobile.ui.introexperience;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.api.model.WatchlistItem;

import java.util.List;

/**
 * A series or program in the watchlist finder's lists. It can be rated and hearted (put on the
 * watch list), and knows the row view that shows it, if any.
 */
public class WatchlistFinderItem {

	private final long mUnityId;
	private final UnityTypes mType;
	private final String mTitle;
	private final double mPredictedRating;
	private boolean mFavorite;
	private WatchlistFinderItemView mItemView;

	public WatchlistFinderItem(Recommendable recommendable) {
		if (recommendable.TypeId == UnityTypes.Series.getValue()) {
			mType = UnityTypes.Series;
			mUnityId = recommendable.getSeriesId();
			Series series = recommendable.getSeries();
			mTitle = series != null ? series.Name : null;
			mFavorite = series != null && Boolean.TRUE.equals(series.Favorite);
		} else {
			mType = UnityTypes.Program;
			mUnityId = recommendable.getProgramId();
			Program program = recommendable.getProgram();
			mTitle = program != null ? program.Title : null;
			mFavorite = program != null && Boolean.TRUE.equals(program.Favorite);
		}
		mPredictedRating = recommendable.Rating;
	}

	public WatchlistFinderItem(Program program) {
		mType = UnityTypes.Program;
		mUnityId = program.Id;
		mTitle = program.Title;
		mFavorite = Boolean.TRUE.equals(program.Favorite);
		mPredictedRating = -1;
	}

	public WatchlistFinderItem(Series series) {
		mType = UnityTypes.Series;
		mUnityId = series.Id;
		mTitle = series.Name;
		mFavorite = Boolean.TRUE.equals(series.Favorite);
		mPredictedRating = -1;
	}

	public String getTitle() {
		return mTitle;
	}

	public long getUnityId() {
		return mUnityId;
	}

	public UnityTypes getType() {
		return mType;
	}

	/** The user's rating from the cache, 0 when not rated. */
	public int getRating() {
		UnityObjectRating rating = TalraLinClient.getInstance().getUnityObjectRating(mUnityId);
		return rating == null ? 0 : Math.max(0, (int) rating.UserRating);
	}

	/** Sends the user's rating; 0 clears it. */
	public void rate(int rating) {
		TalraLinClient.getInstance().setUnityRating(mUnityId, rating > 0 ? Integer.valueOf(rating) : null,
				mPredictedRating, System.currentTimeMillis());
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	/** Puts the item on the watch list or takes it off; the callback runs when the server answered. */
	public void setFavorite(boolean favorite, TalraLinClient.DefaultApiCallback<List<WatchlistItem>> callback) {
		mFavorite = favorite;
		if (favorite) {
			TalraLinClient.getInstance().addWatchlistItem(mUnityId, mType, 0, 0, false).beginExecute(callback);
		} else {
			TalraLinClient.getInstance().removeWatchlistItem(mUnityId, mType).beginExecute(callback);
		}
	}

	public WatchlistFinderItemView getWatchlistFinderItemView() {
		return mItemView;
	}

	public void setWatchlistFinderItemView(WatchlistFinderItemView itemView) {
		mItemView = itemView;
	}
}
