/*
 * Shows a series detail screen. setSeries stores the series, and updateUI fills in the header, a
 * background image sized to the screen class, the description and the nested programs list, then
 * calls fetchWatchlists. fetchWatchlists requests the watchlist on a background thread and passes
 * the resulting Subscriptions to SeriesViewHandler as an UPDATE_WATCHLIST_TEXT message.
 * updateWatchlistText therefore runs on the thread that built the view, where it can safely change
 * widgets, and sets the alert label, color and icon for this series. cleanData repeats the fetch
 * when a Watchlist data message arrives.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleaner;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.ProgramType;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.Subscriptions;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.dialog.SeriesWatchlistAlertSettingsDialog;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.TextHelpers;
import com.github.droidfu.widgets.WebImageView;

public class SeriesView extends RelativeLayout implements DataCleaner {
    private static final String LOG_TAG = SeriesView.class.getName();
    private Series mSeries;
    private MetadataActivity mMetadataActivity;
    private Activity mActivity;
    /**
     * Looked up lazily in updateWatchlistText, where its click listener is attached. updateUI
     * resets it to null, so the next update looks it up again and attaches the listener again.
     */
    TextView mWatchlistTextView;

    /**
     * The drawables and colors are built once on first use and reused. A color of -1 means it has
     * not been parsed yet.
     */
    private Drawable alertsOn = null;
    private Drawable alertsOff = null ;
    private int alertsOnColor = -1;
    private int alertsOffColor = -1;

    public SeriesView(Activity activity) {
        // The view's own context is the application context. The activity is kept separately for
        // the inflater, the window manager, resources, UI-thread work and the settings dialog.
        super(activity.getApplicationContext());
        mActivity = activity;

        LayoutInflater layoutInflater =
                (LayoutInflater) mActivity.getSystemService
                        (Activity.LAYOUT_INFLATER_SERVICE);

        // Passing true attaches the inflated children to this layout, so the findViewById calls on
        // this view can find them.
        layoutInflater.inflate(R.layout.metadata_series_view, this, true);
    }

    /**
     * Call this before setSeries, because updateUI passes it to the programs view at that moment.
     */
    public void setMetadataActivity(MetadataActivity metadataActivity) {
        mMetadataActivity = metadataActivity;
    }

    public void setSeries(Series series) {
        mSeries = series;
        updateUI();
    }

    /**
     * Does nothing while the series is null. Every call starts a new watchlist fetch.
     */
    private void updateUI() {
        if (mSeries != null) {

            mWatchlistTextView = null;

            loadHeaderView();
            loadImageView();

            TextView seriesDescriptionTextView =
                    (TextView) findViewById(R.id.series_description);
            seriesDescriptionTextView.setText(mSeries.Description);

            SeriesProgramsView seriesProgramsView =
                    (SeriesProgramsView) findViewById(R.id.seriesProgramsView);
            seriesProgramsView.setMetadataActivity(mMetadataActivity);
            seriesProgramsView.setSeries(mSeries);

            fetchWatchlists();
        }
    }

    private void loadHeaderView() {
        HeaderView headerView = (HeaderView) findViewById(R.id.metadataHeaderView);
        if (headerView != null) {
            if(mSeries != null) {
                //button visibility is not set in this case because the
                //watch or record button should not be enabled on the
                //series screen
                headerView.loadheaderView(false, mSeries);
            }
            headerView.invalidate();
        }
    }

    /**
     * Works out a target pixel size and then picks a URL with fallbacks. It tries the series' own
     * URL first, then a landscape ensemble image when its id is positive, then the client's
     * generic Series program-type image.
     */
    private void loadImageView() {
        WebImageView imageView = (WebImageView) findViewById(R.id.backgroundImageView);
        if (imageView != null) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Configuration config = getResources().getConfiguration();
            int height = 0;
            int width = 0;

            //todo: dry up repeated code in attempt to get bitmap dimensions
            switch(config.screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // Large screens use the full display size when getPreferredOrientation returns
                // nonzero, and a fixed 266 x 350 dp box converted to pixels otherwise.
                if (ViewHelpers.getPreferredOrientation() != 0) {
                    width = display.getWidth();
                    height = display.getHeight();

                }
                else {
                    width = ViewHelpers.getPX(mActivity, 266);
                    height = ViewHelpers.getPX(mActivity, 350);
                }

                break;
            // Extra-large screens always use 266 x 350 dp converted to pixels, whatever the
            // orientation.
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Resources r = getResources();
                //if the tablet has high dpi then the image cannot
                //be found. It is necessary to convert the dpi resolution
                //to pixels
                width = ViewHelpers.getPX(mActivity, 266);
                height = ViewHelpers.getPX(mActivity, 350);
                break;
            // Any other screen class asks for an image the size of the whole display, for example
            // 480 x 800 on a 480 x 800 screen.
            default:
                width = display.getWidth();
                height = display.getHeight();
            }

            // Starts empty so that a missing series falls through to the program-type fallback
            // below.
            String imageUrl = "";
            if (mSeries != null) {
                imageUrl = mSeries.getImageUrl(width, height);
                if(TextHelpers.isNullOrEmpty(imageUrl)) {
                    if (mSeries.LandscapeEnsembleImageId > 0) {
                        imageUrl = TalraLinClient.getImageUrl(mSeries.LandscapeEnsembleImageId, 0, width, height);
                    }
                }
            }

            if(TextHelpers.isNullOrEmpty(imageUrl)) {
                imageUrl =
                        TalraLinClient.getInstance().getProgramTypeImage(ProgramType.ProgramTypes.Series, width, height);
            }

            // When even the fallback gives nothing, the image is left unloaded and only a verbose
            // log entry records the requested size.
            if (imageUrl != null && imageUrl.length() > 0) {
                // The crop handler receives the same width and height that were used to build the
                // URL, so the loaded image is cropped to that requested size.
                imageView.setImageLoaderHandler(imageView.new CropImageLoaderHandler(width, height, true, 6));
                imageView.setImageUrl(imageUrl);
                imageView.loadImage();
            }
            else {
                Logger.Log.v(LOG_TAG, "null imageUrl for %d %d", width, height);
            }
        }
    }

    /**
     * When no series is set, the id is -1, the lookup misses and the label stays "Alerts are off".
     * Reminder values 1, 2 and 3 choose the matching labels, and any other value keeps the
     * default. For example, Reminder 2 gives "Alerts for all airings" with the on icon and on
     * color.
     */
    private void updateWatchlistText(Subscriptions subscriptions) {
        long seriesId = -1;
        if (mSeries != null) {
            seriesId = mSeries.Id;
        }

        String defaultText = "Alerts are off";
        String watchlistText = defaultText;
        if (subscriptions.WatchlistItems.containsKey(seriesId)) {
            WatchlistItem wli = subscriptions.WatchlistItems.get(seriesId);
            switch (wli.Reminder) {
            case 1:
                watchlistText = "Alerts for new airings";
                break;
            case 2:
                watchlistText = "Alerts for all airings";
                break;
            case 3:
                watchlistText = "Alerts for unwatched airings";
                break;
            }
        }

        // The listener is added only when the text view is first looked up after a reset, so
        // repeated updates do not add it again.
        if (mWatchlistTextView == null) {
            mWatchlistTextView = (TextView) findViewById(R.id.watchlist_text);
            mWatchlistTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The alert settings dialog opens only for series with a positive id.
                    if (mSeries.Id > 0) {
                        SeriesWatchlistAlertSettingsDialog alerts =
                                new SeriesWatchlistAlertSettingsDialog(mActivity, mSeries);
                    }
                }
            });
        }

        if (alertsOn == null) { alertsOn = mActivity.getResources().getDrawable(R.drawable.alerts_on); }
        if (alertsOff == null) { alertsOff = mActivity.getResources().getDrawable(R.drawable.alerts_off); }

        if (-1 == alertsOnColor) {
            alertsOnColor = Color.parseColor("#E78A27");
        }
        if (-1 == alertsOffColor) {
            alertsOffColor = Color.parseColor("#7f7f7e");
        }

        mWatchlistTextView.setTextColor(alertsOnColor);
        Drawable d;
        // On or off styling is decided by comparing the label with the default text, so an
        // unrecognized Reminder value gets the off look.
        if (watchlistText.equals(defaultText)) {
            d = alertsOff;
            mWatchlistTextView.setTextColor(alertsOffColor);
        }
        else {
            d = alertsOn;
            mWatchlistTextView.setTextColor(alertsOnColor);
        }

        // setCompoundDrawables draws a drawable using its current bounds, so the new icon copies
        // the bounds of the icon already on the left. If there is no existing icon, the new one
        // keeps whatever bounds it already had.
        Drawable[] drawables = mWatchlistTextView.getCompoundDrawables();
        if (drawables.length > 0) {
            Drawable existingDrawable = drawables[0];
            if (existingDrawable != null) {
                Rect bounds = existingDrawable.getBounds();
                d.setBounds(bounds);
            }
        }

        mWatchlistTextView.setCompoundDrawables(d, null, null, null);
        mWatchlistTextView.setText(watchlistText);
    }

    /**
     * Value of Message.what that routes a Subscriptions object to updateWatchlistText.
     */
    private static final int UPDATE_WATCHLIST_TEXT = 2;

    class SeriesViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.Log.v(LOG_TAG, "handleMessage %s", msg);
            switch (msg.what) {
            case UPDATE_WATCHLIST_TEXT:
                updateWatchlistText((Subscriptions) msg.obj);
                break;
            }
        }
    }
    /**
     * Created while the view is being constructed, so it delivers messages on the Looper of the
     * thread that built the view.
     */
    SeriesViewHandler updateHandler = new SeriesViewHandler();

    /**
     * The request runs on a new thread. The callback does not touch views directly and only posts
     * the result to updateHandler, whichever thread it completes on.
     */
    private void fetchWatchlists() {

        Thread t = new Thread(
                new Runnable() {
                    public void run() {
                        TalraLinClient.getInstance().getWatchlistItems
                                (new TalraLinClient.DefaultApiCallback<Subscriptions>() {
                                    @Override
                                    public void onCompleted(Subscriptions subscriptions) {
                                        Message subscriptionMessage = new Message();
                                        subscriptionMessage.what = UPDATE_WATCHLIST_TEXT;
                                        subscriptionMessage.obj = subscriptions;
                                        updateHandler.sendMessage(subscriptionMessage);
                                    }
                                });
                    }
                }
        );
        t.start();
    }

    /**
     * Only the Watchlist data message triggers a refetch; other messages are ignored.
     */
    public void cleanData(DataCleanserFactory.DataMessage dataMessage) {

        if (dataMessage.equals(DataCleanserFactory.DataMessage.Watchlist)) {
            fetchWatchlists();
        }
    }
}
