/*
 * Shows one series in a SeriesView. setSeriesId loads the series from the client's cache or by a
 * single-id request, and updateUI pushes it into the view, along with the host MetadataActivity,
 * whenever the view exists. setMetadataActivity has to be called before onStart, because onStart
 * and onResume write the activity's programViewFrag flag as false through the stored reference.
 * While the view exists, the fragment receives Watchlist clean-up messages and forwards them to
 * the view.
 */
package com.talralin.android.mobile.ui.metadata.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleaner;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.Series;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.views.SeriesView;
import com.talralin.remote.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata Fragment Screen
 * 
 */
public class SeriesViewFragment extends Fragment implements DataCleaner {
    private static String LOG_TAG = SeriesViewFragment.class.getName();

    /**
     * Supplied by the host through setMetadataActivity rather than taken from getActivity. It is
     * used for the programViewFrag flag and handed to the series view.
     */
    private MetadataActivity mMetadataActivity;
    private Series mSeries;
    public SeriesView mSeriesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData) {
        Logger.Log.v(LOG_TAG, "onCreateView()");
        if ((getActivity() != null) && !isDetached()) {
            mSeriesView = new SeriesView(getActivity());
            DataCleanserFactory.addDataCleaner(DataCleanserFactory.DataMessage.Watchlist, this);

            // update the series
            updateUI();

            return mSeriesView;
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opposite of ProgramViewFragment, which sets this same flag to true in its onStart and
        // onResume.
        mMetadataActivity.programViewFrag = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMetadataActivity.programViewFrag = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataCleanserFactory.removeDataCleaner(this);
    }

    public void setMetadataActivity(MetadataActivity metadataActivity) {
        mMetadataActivity = metadataActivity;
    }

    public void setSeriesId(final long seriesId) {
        mSeries = TalraLinClient.getInstance().getCachedSeries(seriesId);
        // On a cache miss the series is requested by id, and mSeries stays null until an accepted
        // response arrives.
        if (mSeries == null) {
            List<Long> seriesIds = new ArrayList<Long>();
            seriesIds.add(seriesId);
            TalraLinClient.getInstance()
                    .getSeries(seriesIds)
                    .beginExecute(new TalraLinClient.DefaultApiCallback<List<Series>>() {
                        @Override
                        public void onCompleted(List<Series> result) {
                            // Accepts only a response of exactly one series whose Id equals the
                            // requested id; anything else is ignored and the view keeps its
                            // current state.
                            if ((result != null) && (result.size() == 1)) {
                                Series tSeries = result.get(0);
                                if (tSeries.Id == seriesId) {
                                    mSeries = tSeries;

                                    Activity activity = getActivity();
                                    // The update is posted to the UI thread only while the
                                    // fragment still has an activity and is not detached.
                                    if ((activity != null) && !isDetached()) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                updateUI();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
        } else {
            updateUI();
        }
    }

    private void updateUI() {
        if (mSeriesView != null) {
            // The activity is passed again on every update, so an activity set after the view
            // exists still reaches it on the next series update.
            mSeriesView.setMetadataActivity(mMetadataActivity);
            mSeriesView.setSeries(mSeries);
        }
    }

    @Override
    public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
        if (dataMessage.equals(DataCleanserFactory.DataMessage.Watchlist)) {
            mSeriesView.cleanData(dataMessage);
        }
    }
}
