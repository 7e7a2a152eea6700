/*
 * Watchlist alert settings for a single program, optionally shown in the context of its series.
 * Construction stores the program, calls the base class's fetchWatchlists and then shows the
 * dialog. The overrides supply the title, the unity id and type, and the two reminder choices
 * offered for a program.
 */
package com.talralin.android.mobile.ui.dialog;

import android.content.Context;

import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityTypes;

import java.util.ArrayList;
import java.util.List;

public class ProgramWatchlistAlertSettingsDialog extends WatchlistAlertSettingsDialog {

  private Program mProgram;
  private Series mSeries;

  public ProgramWatchlistAlertSettingsDialog(Context context, Series series, Program program){
    this(context, program);
    mSeries = series;
  }
  
  public ProgramWatchlistAlertSettingsDialog(Context context, Program program){
    super(context);
    mProgram = program;
    fetchWatchlists();
    show();
  }

  /**
   * Prefers the series name over the program title, and returns an empty string when neither is
   * set.
   */
  @Override
  String getTitle() {
    String title = "";

    if (mSeries != null){
      title = mSeries.Name;
    }else if(mProgram != null){
      title = mProgram.Title;
    }

    return title;
  }

  @Override
  long getUnityId() {
    // Returns -1 when no program was given.
    return mProgram != null ? mProgram.Id : -1;
  }

  @Override
  UnityTypes getUnityType() {
    return UnityTypes.Program;
  }

  @Override
  List<WatchlistSpinnerObject> constructReminderTypes() {
    // Offers only ids 0 and 2, which the series dialog also uses with the same labels.
    List<WatchlistSpinnerObject> airingTypes = new ArrayList<WatchlistSpinnerObject>();

    airingTypes.add(new WatchlistSpinnerObject(0, "No Notification"));
    airingTypes.add(new WatchlistSpinnerObject(2, "All Airings"));

    return airingTypes;
  }
}
