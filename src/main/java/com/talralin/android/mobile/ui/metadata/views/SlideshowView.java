/*
 * Pages through the slides of one slideshow inside a ContentFlipperView, under a header that shows
 * the title and an "n of total" counter. setSlideshow inflates the header and then loads the
 * slides on a background thread. It tries the client's cache first and falls back to a network
 * request when the cache returns nothing. Both paths end in updateUI, which moves to the UI thread
 * to refresh the counter and rebuild the flipper. The flipper gets one SlideView per Slide from
 * createViewForContentItem, and each SlideView shares this view's gesture detector.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Slide;
import com.talralin.android.api.model.Slideshow;
import com.talralin.android.mobile.R;

import java.util.List;

public class SlideshowView extends ContentFlipperView<Slide> {

    private LinearLayout mSlideshowHeaderView;
    private TextView mSlideshowTitleTextView;
    private TextView mSlideCountTextView;
    private Slideshow mSlideshow;
    private Activity mActivity;

    public SlideshowView(Activity activity){
        super(activity);
        mActivity = activity;
    }

    public void setSlideshow(Slideshow slideshow) {
        mSlideshow = slideshow;
        // The header and its text views are looked up here, so contentHasChanged can only show a
        // count after setSlideshow has run.
        mSlideshowHeaderView = (LinearLayout) inflateHeaderView(R.layout.metadata_slideshow_header, R.id.slideshow_header);
        mSlideshowTitleTextView = (TextView) mSlideshowHeaderView.findViewById(R.id.slideshow_title);
        if (mSlideshowTitleTextView != null) {
            mSlideshowTitleTextView.setText(mSlideshow.Title);
        }

        Resources resources = mActivity.getResources();

        // Normal-size screens shrink the title to 20 sp; other screen classes keep the size set in
        // the layout.
        switch(resources.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            mSlideshowTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        break;

        }


        mSlideCountTextView =
                (TextView) mSlideshowHeaderView.findViewById(R.id.slide_count);
        loadSlides();
    }

    /**
     * Each slide view receives the flipper's gesture detector, so swipes on a slide can change the
     * page.
     */
    View createViewForContentItem(Slide slide) {
        SlideView slideView = new SlideView(mActivity,
                slide, getGestureDetector());
        return slideView;
    }

    /**
     * The counter is one-based: index 0 in a list of 5 slides shows "1 of 5".
     */
    void contentHasChanged() {
        if (mSlideCountTextView != null) {
            mSlideCountTextView.setText
                    (String.format("%d of %d", getCurrentIndex() + 1, mContentItems.size()));
        }
    }

    /**
     * A null or empty cached list counts as a cache miss and triggers the network fetch.
     * mContentItems is replaced from this background thread or from the callback.
     */
    private void loadSlides() {
        new Thread(new Runnable() {
            public void run() {
                mContentItems = TalraLinClient.getInstance().getCachedSlidesForSlideShow
                        (mSlideshow.Id);

                if (mContentItems == null || mContentItems.size() == 0) {
                    TalraLinClient.getInstance().getSlidesForSlideShow(mSlideshow.Id)
                            .beginExecute(new TalraLinClient.DefaultApiCallback<List<Slide>>() {
                                @Override
                                public void onCompleted(List<Slide> list) {
                                    mContentItems = list;
                                    updateUI();
                                }
                    });
                }
                else {
                    updateUI();
                }
            }
        }).start();
    }

    /**
     * Called from the loader thread or the API callback, so view changes are moved onto the UI
     * thread.
     */
    private void updateUI() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                contentHasChanged();
                loadViewFlipper();
            }
        });
    }
}
