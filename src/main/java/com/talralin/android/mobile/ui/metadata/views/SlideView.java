/*
 * Shows one slide as a scrolling page with an image, a title and a description, all built in the
 * constructor from the given Slide. loadImage sizes the image request for the screen class and
 * starts an asynchronous load. Every touch event goes to the shared gesture filter before normal
 * dispatch, so swipes reach the slideshow while the page can still scroll.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Slide;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.SimpleGestureFilter;
import com.github.droidfu.widgets.WebImageView;

class SlideView extends ScrollView {
    private WebImageView mSlideImageView;
    private TextView mSlideTitleTextView;
    private TextView mSlideDescriptionTextView;
    private Activity mActivity;
    private SimpleGestureFilter mGestureDetector;

    public SlideView(Activity activity, Slide slide, SimpleGestureFilter gestureDetector) {
        super(activity);

        mActivity = activity;
        mGestureDetector = gestureDetector;

        LayoutInflater layoutInflater =
                (LayoutInflater) mActivity.getSystemService
                        (Activity.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.metadata_slide_view, this, true);

        mSlideImageView = (WebImageView) findViewById(R.id.slideshow_image_view);
        mSlideTitleTextView = (TextView) findViewById(R.id.slide_title);
        mSlideDescriptionTextView = (TextView) findViewById(R.id.slide_description);

        loadImage(slide.ImageId);

        mSlideTitleTextView.setText(slide.Title);
        mSlideDescriptionTextView.setText(slide.Description);
    }

    /**
     * The default is the full display width and half its height, so an 800 x 480 display asks for
     * 800 x 240. Large screens use the full display when getPreferredOrientation returns 0, and
     * 500 x 333 dp in pixels otherwise. Extra-large screens always use 500 x 333 dp.
     */
    private void loadImage(long imageId) {
        Resources r = getResources();
        Configuration config = getResources().getConfiguration();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight() / 2;
        switch(config.screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            if (ViewHelpers.getPreferredOrientation() == 0) {
                height = display.getHeight();
                width = display.getWidth();
            }
            else {
                width = ViewHelpers.getPX(mActivity, 500);
                height = ViewHelpers.getPX(mActivity, 333);
            }
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            width = ViewHelpers.getPX(mActivity, 500);
            height = ViewHelpers.getPX(mActivity, 333);
            break;
        }

        // The long image id is narrowed to an int for the URL builder.
        String imageUrl = TalraLinClient.getImageUrl(new Long(imageId).intValue(), 0, width, height);
        mSlideImageView.setImageUrl(imageUrl);
        mSlideImageView.setScaleType(ImageView.ScaleType.CENTER);
        // The crop handler gets the same size that was requested in the URL.
        mSlideImageView.setImageLoaderHandler(mSlideImageView.new CropImageLoaderHandler(width, height, true, 4));
        mSlideImageView.loadImage();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        if (mGestureDetector != null) {
           mGestureDetector.onTouchEvent(me);
        }

        return super.dispatchTouchEvent(me);
    }
}
