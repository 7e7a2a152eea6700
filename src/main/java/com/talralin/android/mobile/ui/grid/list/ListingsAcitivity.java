package com.talralin.android.mobile.ui.grid.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;

/**
 * The listings: the channel guide of every station or of the favourites only, and the suggested
 * grid, one at a time below a row of buttons. The guide's "filter" argument picks the favourites.
 */
public class ListingsAcitivity extends Dashboard {

	/**
	 * Run by a grid's "remove filter" button: the tag filter is cleared.
	 */
	public static onRemoveClickListener mListener = new onRemoveClickListener() {
		@Override
		public void onRemoveClick() {
			TalraLinClient.getInstance().setFilter(null);
		}
	};

	@Override
	protected int getMainViewId() {
		return R.layout.listings_view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setButton(R.id.listings_channels_button, false);
		setButton(R.id.listings_favorites_button, true);
		findViewById(R.id.listings_suggested_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(SuggestedActivity.newInstance(), false);
			}
		});
		// After a restart the fragment manager brings the shown grid back by itself.
		if (savedInstanceState == null) {
			findViewById(R.id.listings_channels_button).performClick();
		}
	}

	private void setButton(int id, final boolean favoritesOnly) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show(ChannelsActivity.newInstance(), favoritesOnly);
			}
		});
	}

	private void show(Fragment fragment, boolean filter) {
		Bundle arguments = new Bundle();
		arguments.putBoolean("filter", filter);
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(R.id.listings_content, fragment).commit();
		getSupportFragmentManager().executePendingTransactions();
	}
}
