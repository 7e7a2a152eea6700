/*
 * Watchlist alert settings for a series. It fetches watchlists and shows the dialog as soon as it
 * is constructed. Its overrides supply the series name, id and type, and four reminder choices.
 */
package com.talralin.android.mobile.ui.dialog;

import android.content.Context;

import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityTypes;

import java.util.ArrayList;
import java.util.List;

public class SeriesWatchlistAlertSettingsDialog extends WatchlistAlertSettingsDialog {

  private Series mSeries;

  public SeriesWatchlistAlertSettingsDialog(Context context, Series series){
    super(context);
    mSeries = series;
    fetchWatchlists();
    show();
  }

  @Override
  String getTitle() {
    String title = "";

    // A null series leaves the title empty, and getUnityId then returns -1.
    if (mSeries != null){
      title = mSeries.Name;
    }

    return title;
  }

  @Override
  long getUnityId() {
    return mSeries != null ? mSeries.Id : -1;
  }

  @Override
  UnityTypes getUnityType() {
    return UnityTypes.Series;
  }

  @Override
  List<WatchlistSpinnerObject> constructReminderTypes() {
    // Ids 0 to 3 are listed in display order rather than numeric order, with 3 placed ahead of 2.
    List<WatchlistSpinnerObject> airingTypes = new ArrayList<WatchlistSpinnerObject>();

    airingTypes.add(new WatchlistSpinnerObject(0, "No Notification"));
    airingTypes.add(new WatchlistSpinnerObject(1, "New Airings Only"));
    airingTypes.add(new WatchlistSpinnerObject(3, "Unwatched Airings"));
    airingTypes.add(new WatchlistSpinnerObject(2, "All Airings"));

    return airingTypes;
  }
}
