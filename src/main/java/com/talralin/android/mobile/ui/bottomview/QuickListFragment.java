/*
 * Shows a quick list as rows of LowerListItem, built from the objects the server returns for the
 * current half-hour window. Loading starts from onCreateView when a QuickList is already set, or
 * from setQuickList once mListView exists, and runs getQuickList on a new thread. getQuickList
 * shows the loading widget, requests the quick list data, resolves programs, series and formats
 * through their populateAndPersist helpers, and hands the items to prepareLowerListItems, which
 * fills the adapter on the UI thread. A TimerTask reloads the list once after five minutes and
 * also whenever new show-time data is announced, and onDetach passes that task to
 * DataRefreshManager.cancelShowTimeDataRefresh.
 */
package com.talralin.android.mobile.ui.bottomview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.GenericUnityObject;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.QuickList;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.logging.Logger;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.utility.DataHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class QuickListFragment extends LowerListFragment<List<LowerListItem>> {

    /**
     * The task from the latest startDataRefresh call, kept so onDetach can cancel it.
     */
    private TimerTask refreshDataTask = null;
    private QuickList mQuickList;

    @Override
    public void onDetach() {
        super.onDetach();
        DataRefreshManager.cancelShowTimeDataRefresh(refreshDataTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // With no container, no view is returned and nothing is loaded.
        if (container == null) {
            v = null;
        } else {
            if (mQuickList != null) {
                create();
            }
        }
        return v;
    }

    public void setQuickList(QuickList quickList) {
        Logger.Log.v(getClass().getName(), "setQuickList %s", quickList);
        mQuickList = quickList;
        // Without mListView the rows have nowhere to go; onCreateView starts the load later if
        // mQuickList is set by then.
        if (mListView != null) {
            create();
        }
    }


    private void create() {
        Thread t = new Thread() {
            @Override
            public void run() {
                getQuickList();
                long refreshDelay = 300000L; // 5 minutes
                startDataRefresh(refreshDelay);
            }
        };
        t.start();
    }

    @Override
    public void refreshData() {
        // A refresh can arrive after the fragment has left its activity, so it only reloads while
        // attached.
        if ((getActivity() != null) && (!isDetached())) {
            try {
                getQuickList();
            } catch (IllegalStateException ise) {
                Logger.Log.e(LOG_TAG, "Fragment was detached from parent activity: " + ise.toString());
            }
        }
    }

    @Override
    protected void prepareLowerListItems(final List<LowerListItem> listItems) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                populateAdapter(listItems);
                mListView.setVisibility(View.VISIBLE);
                mLoadingWidget.setVisibility(View.GONE);
            }
        };
        // Without an activity, the action is posted to the list view's own message queue, which
        // also runs it on the UI thread.
        Activity activity = getActivity();
        if (activity == null) {
            mListView.post(action);
        } else {
            activity.runOnUiThread(action);
        }
    }

    protected void startDataRefresh(long delay) {
        // The same task object is both scheduled once and registered for new show-time data, so
        // either trigger runs getQuickList again.
        refreshDataTask = new TimerTask() {

            @Override
            public void run() {
                getQuickList();
            }
        };
        DataRefreshManager.scheduleOnce(delay, refreshDataTask);

        // also refresh whenever new show time data is available
        DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
    }

    private void getQuickList() {
        try {
            final Activity activity = getActivity();
            if ((activity != null) && (!isDetached())) {
                // The visibility change has to run on the UI thread because getQuickList is called
                // from background threads.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setVisibility(View.GONE);
                        mLoadingWidget.setVisibility(View.VISIBLE);
                    }
                });

                // current half hour window
                Long startTime = (System.currentTimeMillis() / 1800000L) * 1800000L;
                // The window is the current half hour: for example, at 6,100,000 ms the start is
                // 5,400,000 and the stop is 7,200,000.
                Long stopTime = startTime + 1800000L;
                TalraLinClient.getInstance().getQuickListData(
                        mQuickList.Id,
                        startTime,
                        stopTime,
                        new TalraLinClient.DefaultApiCallback<List<GenericUnityObject>>() {

                            @Override
                            public void onCompleted(List<GenericUnityObject> results) {
                                Logger.Log.v(QuickListFragment.this.getClass().getName(), "getQuickListData.onCompleted(%s)", results);

                                // The callback can arrive after detach, and in that case the
                                // results are dropped.
                                if ((getActivity() != null) && (!isDetached())) {
                                    List<Long> programIds = new ArrayList<Long>();
                                    List<Long> seriesIds = new ArrayList<Long>();
                                    // The first pass only splits ids by type, so programs, series
                                    // and formats can each be loaded in one batch.
                                    for (GenericUnityObject unityObject : results) {
                                        if (unityObject.TypeId == UnityTypes.Series.getValue()) {
                                            seriesIds.add(unityObject.Id);
                                        } else if (unityObject.TypeId == UnityTypes.Program.getValue()) {
                                            programIds.add(unityObject.Id);
                                        }
                                    }

                                    List<Program> programs = Program.populateAndPersist(programIds, false);
                                    List<Series> series = Series.populateAndPersist(seriesIds);
                                    // Formats use the same half-hour start as
                                    // LowerListItem.getStartTime, and the map is keyed by program
                                    // id.
                                    Map<Long, List<ProgramFormat>> programFormats = ProgramFormat.populateAndPersist(programIds, LowerListItem.getStartTime());

                                    // The maps let the second pass look up each object by its id.
                                    Map<Long, Program> programHash = DataHelpers.toHashMap(programs);
                                    Map<Long, Series> seriesHash = DataHelpers.toHashMap(series);

                                    List<LowerListItem> listItems = new ArrayList<LowerListItem>();

                                    LowerListItem lowerListItem;
                                    // The second pass keeps the server's order. A resolved object
                                    // gets the metadata constructor; an unresolved one gets the
                                    // id-only constructor with -1 for the other id, and
                                    // LowerListItem fetches its data later. Objects of any other
                                    // type are skipped.
                                    for (GenericUnityObject unityObject : results) {
                                        Program p;
                                        Series s;
                                        lowerListItem = null;

                                        if (unityObject.TypeId == UnityTypes.Program.getValue()) {
                                            p = programHash.get(new Long(unityObject.Id));
                                            if (p == null) {
                                                lowerListItem = new LowerListItem((long) -1, unityObject.Id);
                                            } else {
                                                // The map can return null for a program with no
                                                // formats; the constructor then leaves the format to
                                                // be fetched later.
                                                lowerListItem = new LowerListItem(null, p, programFormats.get(new Long(unityObject.Id)));
                                            }
                                        } else if (unityObject.TypeId == UnityTypes.Series.getValue()) {
                                            s = seriesHash.get(new Long(unityObject.Id));
                                            if (s == null) {
                                                lowerListItem = new LowerListItem(unityObject.Id, (long) -1);
                                            } else {
                                                lowerListItem = new LowerListItem(s, null, null);
                                            }
                                        }

                                        if (lowerListItem != null) {
                                            listItems.add(lowerListItem);
                                        }
                                    }

                                    prepareLowerListItems(listItems);
                                }
                            }

                        });
            }
        } catch (IllegalStateException ise) {
            // An IllegalStateException from the fragment calls is logged here rather than thrown
            // on the calling thread.
            Logger.Log.e(LOG_TAG, "Fragment was detached from parent activity: " + ise.toString());
        }
    }

}
