/*
 * Shows a single Slideshow in a SlideshowView. setSlideshow stores the slideshow, and updateUI
 * applies it once both it and the view exist, so it may arrive before or after onCreateView.
 */
package com.talralin.android.mobile.ui.metadata.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.android.api.model.Slideshow;
import com.talralin.android.mobile.ui.metadata.views.SlideshowView;
import com.talralin.remote.Logger;

/**
 * Slideshow Fragment
 * 
 */
public class SlideshowViewFragment extends Fragment {
    private static String LOG_TAG = SlideshowViewFragment.class.getName();

    private SlideshowView mSlideshowView;
    private Slideshow mSlideshow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceData) {
        Logger.Log.v(LOG_TAG, "onCreateView()");
        // Without an activity, or once detached, no view is created and null is returned, so a
        // later setSlideshow only stores the value.
        if (getActivity() != null && !isDetached()) {
            mSlideshowView = new SlideshowView(getActivity());

            // update the slideshow
            updateUI();

            return mSlideshowView;
        }
        return null;
    }

    public void setSlideshow(Slideshow slideshow) {
        mSlideshow = slideshow;
        updateUI();
    }

    private void updateUI() {

        if (mSlideshowView != null && mSlideshow != null) {
            // the slideshow may arrive before or after the view is created
            mSlideshowView.setSlideshow(mSlideshow);
        }
    }

}
