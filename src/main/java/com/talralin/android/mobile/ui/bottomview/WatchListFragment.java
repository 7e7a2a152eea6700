package com.talralin.android.mobile.ui.bottomview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.Subscriptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "Watch List" tab: the series and programs on the user's watch list, by name.
 */
public class WatchListFragment extends LowerListFragment<Subscriptions> {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) {
			refreshData();
		}
		return v;
	}

	@Override
	public void refreshData() {
		TalraLinClient.getInstance().getWatchlistItems(new TalraLinClient.DefaultApiCallback<Subscriptions>() {
			@Override
			public void onCompleted(Subscriptions subscriptions) {
				prepareLowerListItems(subscriptions);
			}
		});
	}

	@Override
	protected void prepareLowerListItems(Subscriptions subscriptions) {
		List<LowerListItem> listItems = new ArrayList<LowerListItem>();
		if (subscriptions != null) {
			for (Series series : subscriptions.Series) {
				listItems.add(new LowerListItem(series));
			}
			for (Program program : subscriptions.Programs) {
				listItems.add(new LowerListItem(program));
			}
		}
		Collections.sort(listItems, new AlphabeticalLowerListItemComparator());
		showItems(listItems);
	}
}
