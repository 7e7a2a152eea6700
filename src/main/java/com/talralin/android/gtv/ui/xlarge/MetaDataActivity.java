/*
 * Shows the detail screen for a series, a program or both, named by intent extras: artwork,
 * rating, title, and a tab bar with "Select Airing" and "Rate Show" panels. Each item is read from
 * a local cache or database first and is otherwise fetched through asynchronous client calls
 * started in getDatas. When a program is requested, whichever of series and program arrives last
 * calls create, which runs once and builds the tabs after the program's formats are found. The
 * created, series and program fields are set from the fetch callbacks and read on the UI thread,
 * and left and right keys switch tabs while other navigation keys go to the visible tab through
 * MetaView.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GradientTextView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.ProgramFormatsInfo;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.api.model.persistance.DatabaseHelper;
import com.talralin.android.gtv.R;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.talralin.android.utility.InputKeyDeterminer;
import com.talralin.android.utility.InputKeyInterface;
import com.talralin.android.utility.TextHelpers;
import com.github.droidfu.widgets.WebImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gets key callbacks from onKeyDown and from the InputKeyDeterminer listeners placed on its tab
 * buttons.
 */
public class MetaDataActivity extends Activity implements InputKeyInterface
{

    private static String                    LOG_TAG         = MetaDataActivity.class.getName();

    /**
     * Pixel size asked for in the artwork URL and again in the crop handler, which gives a 2:3
     * portrait image.
     */
    private static final int                 MetaImageWidth  = 400;
    private static final int                 MetaImageHeight = 600;

    private Series                           series;
    private Program                          program;
    private long                             seriesId;
    /**
     * Start time passed to the program format lookups; when the intent has none, it is the current
     * half-hour boundary.
     */
    private long                             airTime;
    private Intent                           intent;
    /**
     * Set when create builds the screen, so that a later callback cannot build it a second time.
     */
    private boolean                          created;
    private LinearLayout                     metaRight;
    private RelativeLayout                   metaHeader;
    private List<ProgramFormat>              programFormats;

    /**
     * One entry per tab, in display order; null until setOptionMenu runs, and the key handlers
     * check for this before delegating.
     */
    private List<MetaView>                   metaViews;
    /**
     * Index into metaViews of the visible tab; only the left and right handlers change it, and
     * they wrap at both ends.
     */
    private int                              metaViewSelected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gtv_metaview);
        onWindowFocusChanged(true);
        intent = getIntent();
        created = false;
        // getDatas returns true only when the program came from cache, so the screen can be built
        // now; otherwise a fetch callback calls create later.
        if (getDatas(intent))
        {
            create();

        }
        // A series shown on its own that is already cached is drawn now, as its fetch would.
        else if (series != null && intent.getLongExtra("programId", -1) == -1)
        {
            setMetaImageView(true);
            setMetaTitleView();
        }

    }

    /**
     * Builds the program part of the screen: title and rating, artwork, then the tab bar once
     * program formats are known. It does nothing without a program, and the created flag limits it
     * to one run although onCreate and both fetch callbacks can call it.
     */
    private void create()
    {
        if (!this.created)
        {
            created = true;
            metaRight = (LinearLayout) findViewById(R.id.gtv_content_view);
            if (program != null)
            {
                setMetaTitleView();
                // false makes the image wait when a series was requested but has not loaded; the
                // series callback draws it later.
                setMetaImageView(false);
                if (program != null)
                {
                    final ArrayList<Long> programIds = new ArrayList<Long>();
                    final long programId = program.Id;
                    programIds.add(programId);

                    final long start =  airTime; 
                 
                    // The cache returns a map keyed by program id, and any non-empty map is taken
                    // as holding this program's formats.
                    HashMap<Long, List<ProgramFormat>> programFormatsHash =
                            TalraLinClient.getInstance().getCachedProgramFormats(programIds, start, 10);

                     if (programFormatsHash != null && programFormatsHash.size() > 0)
                     {
                         programFormats = ProgramFormat.filterForInvalidStations(programFormatsHash.get(programId));
                         this.setOptionMenu();
                     }
                     else
                     {
                         Logger.Log.v("pf", "For User=%d, Lineup=%d, Getting ProgramFormat for ProgramId=%d",
                         TalraLinClient.getInstance().getUser().Id,
                         TalraLinClient.getInstance().getLineupId(), 
                         program.Id);
                        // Nothing is cached, so the formats are fetched. The tabs are built only
                        // if at least one format for this program comes back; with none, the
                        // screen has no tabs and select, focus, up and down report unhandled.
                        TalraLinClient.getInstance().getProgramFormats(programIds, start).beginExecute(
                                new TalraLinClient.DefaultApiCallbackHandler<List<ProgramFormatsInfo>>()
                                {
                                    @Override
                                    public void onCompletedHandler(List<ProgramFormatsInfo> result)
                                    {
                                        Logger.Log.v("pf", "For programid %d found %d formats", programId, result.size());
                                        List<ProgramFormat> formats = new ArrayList<ProgramFormat>();
                                        for (ProgramFormatsInfo info : result)
                                        {
                                          // The result can hold entries for other programs, so
                                          // only entries with this id are merged.
                                          if (info.ProgramId == programId)
                                          {
                                              for (ProgramFormat format : info.Formats)
                                              {
                                                  formats.add(format);
                                              }
                                          }
                                        }
                                        if (formats.size() > 0) 
                                        {
                                            programFormats = ProgramFormat.filterForInvalidStations(formats);
                                            Logger.Log.v("pf", "After filtering have %d formats", programFormats.size());
                                            setOptionMenu();
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Reads programId, seriesId and airTime from the intent and starts loading the series and the
     * program. A fetch callback acts only if the other item is already present or was never
     * requested, so the item that arrives last draws or builds the screen. Returns whether the
     * program is available now.
     */
    private boolean getDatas(Intent intentCall)
    {
        airTime = intent.getLongExtra("airTime", -1);
        // Callers pass -1 for no air time, which means the same as none.
        if (airTime == -1)
        {
            // Rounds down to a 30-minute boundary of 1800000 ms; for example, a time 47 minutes
            // past the hour becomes 30 minutes past.
            airTime = System.currentTimeMillis() / 1800000 * 1800000;
        }

        final long programId = intentCall.getLongExtra("programId", -1);
        seriesId = intentCall.getLongExtra("seriesId", -1);
        if (seriesId != -1)
        {
            try
            {
                // A database error is ignored, which leaves series null so that the client fetch
                // below is used instead.
                series = DatabaseHelper.get().getSeriesDao().queryForId(seriesId);
            }
            catch (SQLException e)
            {

            }
            if (series == null)
            {
                TalraLinClient.getInstance().getSeries(DataHelpers.toList(new Long[] { seriesId }))
                        .beginExecute(new TalraLinClient.DefaultApiCallbackHandler<List<Series>>()
                        {
                            @Override
                            public void onCompletedHandler(List<Series> result)
                            {
                                if (result.size() > 0)
                                {
                                    Series tSeries = result.get(0);
                                    // A reply for a different series is ignored.
                                    if (seriesId == tSeries.Id)
                                    {
                                        series = tSeries;
                                        // If a program was requested but has not arrived, the
                                        // program callback builds the screen instead.
                                        if (program != null || programId == -1)
                                        {
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // A program that loaded first left the
                                                    // screen to be built now.
                                                    if (!created && program != null)
                                                    {
                                                        create();
                                                        return;
                                                    }
                                                    // The screen is already built or no program was
                                                    // requested, so this draws the series artwork and
                                                    // title; true makes the image draw now instead of
                                                    // waiting.
                                                    setMetaImageView(true);
                                                    setMetaTitleView();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
            }
        }
        if (programId != -1)
        {
            // A cached program makes this method return true, and onCreate then calls create
            // directly.
            program = TalraLinClient.getInstance().getCachedProgram(programId);
            if (program == null)
            {
                TalraLinClient.getInstance().getPrograms(DataHelpers.toList(new Long[] { programId }))
                        .beginExecute(new TalraLinClient.DefaultApiCallbackHandler<List<Program>>()
                        {
                            @Override
                            public void onCompletedHandler(List<Program> result)
                            {
                                if (result.size() > 0)
                                {
                                    Program tProgram = result.get(0);
                                    if (programId == tProgram.Id)
                                    {
                                        program = tProgram;
                                        // When a series was requested and is still missing, this
                                        // waits, and the series callback then calls create.
                                        if (series != null || seriesId == -1)
                                        {
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    create();
                                                }
                                            });

                                        }
                                    }
                                }
                            }
                        });
            }
        }
        // Returns false when no program was requested or when it is still being fetched.
        return (program != null);
    }

    /**
     * Shows a new rating: hides the rating label, sets the stars and sends a broadcast with the
     * rating-receiver action and no extras.
     */
    public void setSeriesRating(float rating)
    {
        TextView rateText = (TextView) findViewById(R.id.gtv_btvRatingText);
        if (rateText != null)
        {
            rateText.setVisibility(View.GONE);
        }
        RatingBar rate = (RatingBar) findViewById(R.id.gtv_metaRating);
        rate.setRating(rating);
        Intent i = new Intent();
        i.setAction("com.talralin.android.RATING_RECEIVER");
        sendBroadcast(i);
    }

    /**
     * Shows a read-only five-star rating. It uses the user's own rating when set and the
     * recommended rating otherwise, with zero stars for null; the rating label is hidden only when
     * the user's own rating is shown.
     */
    private void setRatingView(UnityObjectRating unityRating)
    {
        RatingBar rate = (RatingBar) findViewById(R.id.gtv_metaRating);
        rate.setEnabled(false);
        rate.setNumStars(5);
        double predictedRating = 0;
        if (unityRating != null)
        {
            // -1.0 marks a show that the user has not rated.
            if (unityRating.UserRating != -1.0)
            {
                predictedRating = unityRating.UserRating;
                TextView rateText = (TextView) findViewById(R.id.gtv_btvRatingText);
                if (rateText != null)
                {
                    rateText.setVisibility(View.GONE);
                }
            }
            else
            {
                predictedRating = unityRating.RecommendedRating;
            }
        }
        rate.setRating((float) predictedRating);
    }

    /**
     * Fills the header with the rating bar, a header text item holding the program title, and the
     * large title. For both the rating id and the title, the series is preferred over the program.
     */
    private void setMetaTitleView()
    {
        long unityId = -1;
        if (series != null)
        {
            unityId = series.Id;
        }
        else if (program != null)
        {
            unityId = program.Id;
        }
        if (unityId != -1)
        {
            // A cached rating is drawn now. Otherwise getUnityRatings is asked for it, and its
            // callback reads the rating back through getUnityObjectRating, not from the result,
            // leaving the bar unchanged if it is still missing.
            UnityObjectRating unityRating = TalraLinClient.getInstance().getUnityObjectRating(unityId);
            if (unityRating != null)
            {
                setRatingView(unityRating);
            }
            else
            {
                List<Long> unityIds = new ArrayList<Long>();
                unityIds.add(unityId);
                final long finalUnityId = unityId;
                TalraLinClient.getInstance().getUnityRatings(unityIds,
                        new TalraLinClient.DefaultApiCallbackHandler<List<UnityObjectRating>>()
                        {

                            @Override
                            public void onCompletedHandler(List<UnityObjectRating> result)
                            {
                                UnityObjectRating u = TalraLinClient.getInstance().getUnityObjectRating(finalUnityId);
                                if (u != null)
                                {
                                    setRatingView(u);
                                }
                            }

                        });
            }
        }
        metaHeader = (RelativeLayout) findViewById(R.id.gtv_meta_top);
        // Each call adds another header item; its text is null when only a series is shown.
        metaHeader.addView(new MetaDataHeaderTextItem(this, program != null ? program.Title : null));

        GradientTextView metaTitle = (GradientTextView) findViewById(R.id.gtv_metaTitle);
        if (metaTitle != null)
        {
            if (series != null)
            {
                metaTitle.setText(series.Name);
            }
            else if (program != null)
            {
                metaTitle.setText(program.Title);
            }
        }
    }

    /**
     * Loads the artwork on the UI thread so that fetch callbacks can call this method. The series
     * image comes first, and the program image is the fallback when the series URL is null or
     * empty; with useDefault false and a requested series not yet loaded, it draws nothing.
     */
    private void setMetaImageView(final boolean useDefault)
    {
        try
        {
            // runOnUiThread runs the body at once when already on the UI thread, so only then does
            // the catch below cover the body; from another thread, it sees only errors from
            // posting.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    WebImageView metaImageView = (WebImageView) findViewById(R.id.gtv_metaImageView);
                    if (metaImageView != null)
                    {
                        String metaImageUrl = "";
                        if (series != null)
                        {
                            metaImageUrl = series.getImageUrl(MetaImageWidth, MetaImageHeight);
                        }
                        else if (seriesId > 0 && !useDefault)
                        {
                            // Defers to the series callback, which calls again with true.
                            return;
                        }
                        if ((metaImageUrl == null || metaImageUrl.isEmpty()) && program != null)
                        {
                            metaImageUrl = program.getImageUrl(MetaImageWidth, MetaImageHeight);
                        }
                        Logger.Log.v(LOG_TAG, "Loading MetaImage %s", metaImageUrl != null ? metaImageUrl : "<null>");
                        if (!TextHelpers.isNullOrEmpty(metaImageUrl))
                        {
                            metaImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            metaImageView.setImageUrl(metaImageUrl);
                            // The handler is set after the URL and before loadImage, so it is in
                            // place when loading starts.
                            metaImageView.setImageLoaderHandler(metaImageView.new CropImageLoaderHandler(MetaImageWidth,
                                    MetaImageHeight, true, 8));
                            metaImageView.loadImage();
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            Logger.Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Builds the two tabs. Each pairs a button in the button bar with a panel added to metaRight,
     * which create sets first, and each button's key listener routes keys back to this activity.
     */
    private void setOptionMenu()
    {
        LinearLayout metaButtonLayout = (LinearLayout) findViewById(R.id.gtv_meta_buttons);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        metaViews = new ArrayList<MetaView>();
        MetaButtonView airingButton = new MetaButtonView(this, "Select Airing", layoutParams, 0);
        airingButton.setOnKeyListener(new InputKeyDeterminer(this));
        View airingContent = new SelectedAiring(this, series, program, programFormats);
        MetaView airingView = new MetaView(airingButton, airingContent);
        metaViews.add(airingView);

        MetaButtonView rateButton = new MetaButtonView(this, "Rate Show", layoutParams, 0);
        rateButton.setOnKeyListener(new InputKeyDeterminer(this));
        View rateContent = new RateView(this, series, program);
        MetaView rateView = new MetaView(rateButton, rateContent);
        metaViews.add(rateView);

        // Only the first tab starts selected and visible, which matches the initial
        // metaViewSelected of 0.
        boolean isFirst = true;

        for (MetaView metaView : metaViews)
        {
            if (isFirst)
            {
                metaView.getButtonView().setSelected(true);
                metaView.getMetaView().setVisibility(View.VISIBLE);
                isFirst = false;
            }
            else
            {
                metaView.getButtonView().setSelected(false);
                metaView.getMetaView().setVisibility(View.GONE);
            }
            metaButtonLayout.addView(metaView.getButtonView());
            metaRight.addView(metaView.getMetaView());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Back closes the screen. Every other key goes to InputKeyDeterminer with this activity as
     * handler, and its result says whether the key was used.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        boolean handled = true;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            Logger.Log.d(LOG_TAG, "Back Button");
            this.finish();
            break;
        default:
            handled = InputKeyDeterminer.onKey(this, keyEvent, null);
            break;
        }
        return handled;
    }

    /**
     * Select, focus, up and down go to the visible tab; before the tabs exist, they report
     * unhandled.
     */
    @Override
    public boolean onSelect(View view)
    {
        return this.metaViews != null ? metaViews.get(metaViewSelected).onSelect(view) : false;
    }

    @Override
    public boolean onRequestFocus(View view)
    {
        return this.metaViews != null ? metaViews.get(metaViewSelected).onRequestFocus(view) : false;
    }

    @Override
    public boolean onMoveDown(View view)
    {
        return this.metaViews != null ? metaViews.get(metaViewSelected).onMoveDown(view) : false;

    }

    @Override
    public boolean onMoveUp(View view)
    {
        return this.metaViews != null ? metaViews.get(metaViewSelected).onMoveUp(view) : false;
    }

    /**
     * Moves to the previous tab and wraps from the first to the last, so with two tabs 0 goes to 1
     * and 1 goes to 0. It then marks that button selected, shows only its panel and gives it
     * focus; true is returned even before the tabs exist.
     */
    @Override
    public boolean onMoveLeft(View view)
    {
        if (metaViewSelected > 0)
        {
            --metaViewSelected;
        }
        else
        {
            if (this.metaViews != null)
            {
                metaViewSelected = metaViews.size() - 1;
            }
        }
        if (this.metaViews != null)
        {
            for (int i = 0; i < metaViews.size(); i++)
            {
                MetaView metaView = metaViews.get(i);
                metaView.getButtonView().setSelected(i == metaViewSelected);
                metaView.getMetaView().setVisibility(i == metaViewSelected ? View.VISIBLE : View.GONE);
                if (i == metaViewSelected)
                    metaView.onRequestFocus(view);
            }
            return true;
        }
        return true;
    }

    /**
     * Moves to the next tab and wraps from the last to the first, so 1 goes to 0; without tabs,
     * the index is reset to 0. The key is always reported as used.
     */
    @Override
    public boolean onMoveRight(View view)
    {
        if (this.metaViews != null && metaViewSelected < metaViews.size() - 1)
        {
            ++metaViewSelected;
        }
        else
        {
            metaViewSelected = 0;
        }
        if (this.metaViews != null)
        {
            for (int i = 0; i < metaViews.size(); i++)
            {
                MetaView metaView = metaViews.get(i);
                metaView.getButtonView().setSelected(i == metaViewSelected);
                metaView.getMetaView().setVisibility(i == metaViewSelected ? View.VISIBLE : View.GONE);
                if (i == metaViewSelected)
                    metaView.onRequestFocus(view);
            }
            return true;
        }
        return true;
    }

    /**
     * Paging is not used on this screen, so false leaves the key unhandled.
     */
    @Override
    public boolean onPageUp(View view)
    {
        return false;
    }

    @Override
    public boolean onPageDown(View view)
    {
        return false;
    }
}
