/*
 * Displays one program in a ProgramView and keeps it in step with watchlist changes. setProgramId
 * takes the program from the client's cache or fetches it, and updateUI applies it whenever the
 * view exists, so the id may be set before or after onCreateView. While its view exists, the
 * fragment is registered for Watchlist clean-up messages, which it forwards to the view. onStart
 * and onResume set the host MetadataActivity's programViewFrag flag to true, and
 * SeriesViewFragment sets the same flag to false.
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
import com.talralin.android.api.model.Program;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.views.ProgramView;
import com.talralin.remote.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Program View Fragment
 * 
 */
public class ProgramViewFragment extends Fragment implements DataCleaner {
    private static String LOG_TAG = ProgramViewFragment.class.getName();

    private Program mProgram;
    public ProgramView mProgramView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData) {
        Logger.Log.v(LOG_TAG, "onCreateView()");
        if ((getActivity() != null) && !isDetached()) {
            mProgramView = new ProgramView(getActivity());
            // Registration is undone in onDestroyView, so messages reach cleanData only while
            // mProgramView has been built.
            DataCleanserFactory.addDataCleaner(DataCleanserFactory.DataMessage.Watchlist, this);

            // Update the program
            updateUI();
            return mProgramView;
        }
        return null;
    }

    @Override
    public void onResume() {
        ((MetadataActivity) getActivity()).programViewFrag = true;
        super.onResume();
    }
    
    @Override
    public void onStart() {
        ((MetadataActivity) getActivity()).programViewFrag = true;
        super.onStart();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataCleanserFactory.removeDataCleaner(this);
    }

    public void setProgramId(final long programId) {
        mProgram = TalraLinClient.getInstance().getCachedProgram(programId);
        // On a cache miss the program is requested by id, and mProgram stays null until an
        // accepted response arrives.
        if (mProgram == null) {
            List<Long> programIds = new ArrayList<Long>();
            programIds.add(programId);
            TalraLinClient.getInstance()
                    .getPrograms(programIds)
                    .beginExecute(new TalraLinClient.DefaultApiCallback<List<Program>>() {
                        @Override
                        public void onCompleted(List<Program> result) {
                            // Accepts the response only if it holds exactly one program whose Id
                            // matches the requested id; any other response leaves mProgram and the
                            // view unchanged.
                            if ((result != null) && (result.size() == 1)) {
                                Program tProgram = result.get(0);
                                if (tProgram.Id == programId) {
                                    mProgram = tProgram;

                                    Activity activity = getActivity();
                                    if ((activity != null) && !isDetached()) {
                                        // Posts the view update to the UI thread, and skips it
                                        // once the fragment has lost its activity or been
                                        // detached.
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
    
    @Override
    public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
        if (dataMessage.equals(DataCleanserFactory.DataMessage.Watchlist))
            mProgramView.cleanData(dataMessage);
    }

    private void updateUI() {
        // mProgram may still be null here, for example when the view is created before
        // setProgramId; the view is given whatever value is current.
        if (mProgramView != null)
            mProgramView.setProgram(mProgram);
    }
}
