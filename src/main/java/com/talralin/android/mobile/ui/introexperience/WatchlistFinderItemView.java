package com.talralin.android.mobile.ui.introexperience;

import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.mobile.R;

import java.util.List;

/**
 * A row of the watchlist finder: the title, a rating bar and a heart that puts the item on the
 * watch list. Hearting updates the Favorites tab's count.
 */
public class WatchlistFinderItemView extends LinearLayout {

	private final WatchlistFinderViews mFinder;
	private final TextView mTitle;
	private final RatingBar mRating;
	private final CheckBox mHeart;
	private WatchlistFinderItem mListItem;

	public WatchlistFinderItemView(WatchlistFinderViews finder, WatchlistFinderItem listItem) {
		super(finder);
		mFinder = finder;
		LayoutInflater.from(finder).inflate(R.layout.watchlist_finder_item, this, true);
		mTitle = (TextView) findViewById(R.id.watchlist_item_title);
		mRating = (RatingBar) findViewById(R.id.watchlist_item_rating);
		mHeart = (CheckBox) findViewById(R.id.watchlist_item_heart);
		setListItem(listItem);
	}

	public WatchlistFinderItem getListItem() {
		return mListItem;
	}

	/** Shows the item and links it to this row. */
	public void setListItem(WatchlistFinderItem listItem) {
		mListItem = listItem;
		listItem.setWatchlistFinderItemView(this);
		mTitle.setText(listItem.getTitle());
		mRating.setRating(listItem.getRating());
		mHeart.setChecked(listItem.isFavorite());
		mRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser) {
					mListItem.rate((int) rating);
				}
			}
		});
		mHeart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mListItem.setFavorite(isChecked, new TalraLinClient.DefaultApiCallback<List<WatchlistItem>>() {
					@Override
					public void onFinished() {
						mFinder.setWatchlistCount();
					}
				});
			}
		});
	}

	/** Drops the listeners so a recycled row does not act for the item it showed before. */
	public void setInitialState() {
		mRating.setOnRatingBarChangeListener(null);
		mHeart.setOnCheckedChangeListener(null);
	}
}
