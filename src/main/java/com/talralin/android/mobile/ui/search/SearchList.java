/*
 * Shows the results for one query. The constructor inflates the list layout, picks thumbnail sizes
 * from the screen size, shows a loading dialog and starts an asynchronous search. When the result
 * arrives, each program that belongs to a series gets its Series object, either from the client's
 * cache or from a second batched request. createListView then builds the series and program rows
 * and attaches them to the section list on the UI thread. SearchViewAdapter draws each row at the
 * shared mWidth and mHeight and opens the item's metadata view when the row is clicked.
 */
package com.talralin.android.mobile.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.TalraLinClient.DefaultApiCallback;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.SearchResult;
import com.talralin.android.api.model.Series;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.UIUtils;
import com.talralin.android.utility.TextHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchList extends LinearLayout {
	private Activity mContext;
	private SearchResult mSearchResult;
	private String LOG_TAG = toString();
	/**
	 * Thumbnail size in pixels, -1 until the constructor sets it; read by
	 * SearchViewAdapter.getView.
	 */
	int mWidth = -1;
	int mHeight = -1;

	public SearchList(Activity context, String query) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the layout's children become children of this
		// LinearLayout.
		inflater.inflate(R.layout.search_list, this, true);
		mContext = context;

        // Image sizes for phone and tablet layouts
        switch(getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            // Example: a large screen in landscape skips the break below and falls through to the
            // 200 by 120 size; in portrait it gets 80 by 48, like the default.
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mWidth = ViewHelpers.getPX(mContext, 80);
                    mHeight = ViewHelpers.getPX(mContext, 48);
                    break;
                }
                // large screens in landscape use the xlarge size
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                mWidth = ViewHelpers.getPX(mContext, 200);
                mHeight = ViewHelpers.getPX(mContext, 120);
                break;
            default:
                mWidth = ViewHelpers.getPX(mContext, 80);
                mHeight = ViewHelpers.getPX(mContext, 48);
                break;
        }

		// The search callbacks dismiss this dialog, on success and on both error paths.
		UIUtils.setLoadingDialog(mContext, "Searching Shows");
		performSearch(query);
	}

	private void performSearch(final String query) {
		try {
			final int maxTimeInMilliseconds = 15;
			final int pageSize = 10;
			TalraLinClient
					.getInstance()
					.search(query, maxTimeInMilliseconds, pageSize)
					.beginExecute(new DefaultApiCallback<SearchResult>() {
						@Override
						public void onCompleted(SearchResult result) {
							Logger.Log.v(LOG_TAG, "Search Result for: "
									+ query);
							UIUtils.dismissLoadingDialog();
							mSearchResult = result;
							// A program with a positive SeriesId takes the cached Series when
							// there is one; the ids of the others are gathered for one batched
							// getSeries request.
							if (null != mSearchResult.getPrograms()) {
								List<Long> seriesIds = new ArrayList<Long>();
								for (Program p : mSearchResult.getPrograms()) {
									if (p.SeriesId > 0) {
										Series series = TalraLinClient
												.getInstance().getCachedSeries(
														p.SeriesId);
										if (null == series) {
											seriesIds.add(p.SeriesId);
										} else {
											p.Series = series;
										}
									}
								}
								if (seriesIds.size() > 0) {
									TalraLinClient
											.getInstance()
											.getSeries(seriesIds)
											.beginExecute(
													new DefaultApiCallback<List<Series>>() {
														@Override
														public void onCompleted(
																List<Series> result) {
															// Each program is checked against every returned
															// series; if several match, the last match wins.
															for (Program p : mSearchResult
																	.getPrograms()) {
																for (Series s : result) {
																	if (p.SeriesId == s.Id) {
																		p.Series = s;
																	}
																}
															}
															createListView();
														}

														// If the series request fails, the list is still
														// built, with only the cached series attached.
														public void onException(Exception ex) {
															super.onException(ex);
															createListView();
														}

														public void onApiException(ApiException ex) {
															super.onApiException(ex);
															createListView();
														}
													});

								} else {
									createListView();
								}
							} else {
								createListView();
							}
						}

						// A failed search only closes the dialog; no list is built.
						public void onException(Exception ex) {
							super.onException(ex);
							UIUtils.dismissLoadingDialog();
						}

						public void onApiException(ApiException ex) {
							super.onApiException(ex);
							UIUtils.dismissLoadingDialog();
						}
					});

		} catch (Exception e) {
			Logger.Log.logException(LOG_TAG, e);
		}
	}

	/**
	 * Series rows come first under the "TV Series" section, then program rows under "Programs";
	 * nothing is shown when both are empty or null.
	 */
	private void createListView() {
		final List<SearchListItem<?>> listItems = new ArrayList<SearchListItem<?>>();
		if (null != mSearchResult.getSeries()) {
			for (Series s : mSearchResult.getSeries()) {
				SeriesSearchListItem listItem = new SeriesSearchListItem(
						"TV Series", s);
				listItems.add(listItem);
			}
		}
		if (null != mSearchResult.getPrograms()) {
			for (Program p : mSearchResult.getPrograms()) {
				ProgramSearchListItem listItem = new ProgramSearchListItem(
						"Programs", p);
				listItems.add(listItem);
			}

		}
		if (listItems.size() > 0) {
			// This is reached from API callbacks, so the adapter and view setup is posted to the
			// UI thread.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SearchViewAdapter searchAdapter = new SearchViewAdapter(
							mContext, R.id.text, listItems);
					searchAdapter.notifyDataSetChanged();
					SearchListAdapter<SearchListItem<?>> searchListAdapter = new SearchListAdapter<SearchListItem<?>>(
							mContext.getLayoutInflater(), searchAdapter,
							R.color.selected_text_color);

					// The list view is in the layout this view inflated, so findViewById is called
					// on this view.
					SearchListView searchListView = (SearchListView) findViewById(R.id.section_list_view);
					int colors[] = new int[3];
					GradientDrawable gradientBg = new GradientDrawable(
							GradientDrawable.Orientation.RIGHT_LEFT, colors);
					searchListView.setDivider(gradientBg);
					searchListView.setDividerHeight(1);
					searchListView.setAdapter(searchListAdapter);
				}
			});

		}
	}

	public class SearchViewAdapter extends ArrayAdapter<SearchListItem<?>> {
		private LayoutInflater mInflater;

		public SearchViewAdapter(Context mContext, int titleName,
				List<SearchListItem<?>> items) {
			super(mContext, titleName, items);
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View view = mInflater.inflate(R.layout.searchlist_items, null);
			final ViewHolder holder = new ViewHolder();
			holder.programName = (TextView) view.findViewById(R.id.text);
			holder.imageView = (WebImageView) view.findViewById(R.id.image);
			view.setTag(holder);
			holder.imageView.setImageUrl("");
			holder.imageView.reset();

			final SearchListItem<?> currentItem =  getItem(position);
			if (null != currentItem) {
				holder.programName.setText(currentItem.getTitle());
                String url = currentItem.getImageUrl(mWidth, mHeight);
				// A null URL becomes empty, so setImageUrl always gets a string.
				if (TextHelpers.isNullOrEmpty(url)) {
					url = "";
				}
				holder.imageView.setImageUrl(url);
				holder.imageView.loadImage();
			}
			view.setOnClickListener(
                    new OnClickListener()
						{ public void onClick(View v) {
							// Opens metadata for the wrapped Program or Series, not for the list
							// item.
							ViewHelpers.showMetaDataView(
                                    mContext, currentItem.getItem());
						} });
			return view;
		}
	}

	/**
	 * Holds a row's views; stored as the row's tag.
	 */
	private static class ViewHolder {
		public TextView programName;
		public WebImageView imageView;
	}
}
