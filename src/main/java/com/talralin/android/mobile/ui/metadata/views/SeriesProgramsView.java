/*
 * Shows a series' upcoming airings, episodes by season, news articles and slideshows as a row of
 * header tabs above one shared list. setSeries starts three loads (slideshows, articles, upcoming
 * program ids), and each one uses cached data when present or a TalraLinClient callback otherwise.
 * A finished load builds its adapter and calls createTabs, which rebuilds every tab from whichever
 * data exists so far and selects the first one. Selecting a tab through
 * setSelectedSeriesProgramHeaderView swaps the adapter and click listener on the shared ListView,
 * or shows the season section list and fetches seasons. setMetadataActivity must be called before
 * taps, touches or season loads, because all of them call into the activity.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Article;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.SeriesPrograms;
import com.talralin.android.api.model.SeriesSeasons;
import com.talralin.android.api.model.Slideshow;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.metadata.MetadataActivity;
import com.talralin.android.mobile.ui.metadata.adapter.ArticleAdapter;
import com.talralin.android.mobile.ui.metadata.adapter.ProgramIdAdapter;
import com.talralin.android.mobile.ui.metadata.adapter.SlideshowAdapter;
import com.talralin.android.mobile.ui.metadata.model.SeasonData;
import com.talralin.android.mobile.ui.metadata.model.SeasonProgram;
import com.talralin.android.mobile.ui.metadata.seasonlist.SeasonAdapter;
import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListLinker;
import com.talralin.android.mobile.ui.metadata.seasonlist.SectionListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the upcoming airings, episodes, news and slideshows of a Series as selectable tabs.
 */
public class SeriesProgramsView extends RelativeLayout implements View.OnTouchListener {
    /**
     * Set to true only by the upcoming-program click handler, just before navigating to that
     * program; nothing in this class resets or reads it.
     */
    public static boolean mTrashPrograms = false;
    /**
     * Number of upcoming program ids asked for, both from the cache and from the server.
     */
    private static int NUM_UPCOMING = 10;
    public ArticleAdapter mArticleAdapter;
    public Configuration mConfiguration;
    public SeasonAdapter mSeasonAdapter;
    public SectionListView mSeasonSectionListView;
    public Series mSeries;
    public SlideshowAdapter mSlideshowAdapter;
    public ProgramIdAdapter mUpcomingProgramAdapter;
    private List<Article> mArticles;
    private Context mContext;
    /**
     * Makes setSeries run its loads once per view; any later call, even with a different series,
     * is ignored.
     */
    private boolean mHasSetSeries;
    private HorizontalScrollView mHorizontalScroller;
    private LayoutInflater mInflater;
    private ListView mListView;

    private ProgressBar mLoadingWidget;
    private MetadataActivity mMetadataActivity;
    private SeriesProgramHeaderView mSelectedSeriesProgramHeaderView;
    private List<Slideshow> mSlideshows;
    /**
     * Id of the selected tab: 0 Upcoming, 1 Episodes, 2 News, 3 Slideshows, or -1 for none.
     * createTabs resets it to -1 so that the first tab it adds becomes the selection.
     */
    private int mTagId;

    private SectionView sectionView;
    /**
     * Rebuilt by each populateView call and read later by that call's runnable, which may run on a
     * later UI-thread pass.
     */
    private ArrayList<SeasonProgram> seasonPrograms;

    /**
     * The frame's visibility is toggled, not the section list's, so the list and its pinned header
     * appear and disappear together.
     */
    private FrameLayout mSeasonSectionListViewParent;

    private AdapterView.OnItemClickListener mArticleOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Passes the whole article list and the tapped index, so the article screen gets every
            // article along with the starting position.
            mMetadataActivity.swithToArticleViewFragment(mArticles, position);
        }

    };

    private AdapterView.OnItemClickListener mSlideshowOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Looks the slideshow up through the adapter rather than mSlideshows, so the item
            // matches what the list row showed.
            Slideshow selectedSlideshow = (Slideshow) mSlideshowAdapter.getItem(position);
            mMetadataActivity.switchToSlideshowViewFragment(selectedSlideshow);

        }
    };

    private AdapterView.OnItemClickListener mUpcomingOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The flag is raised before switching to the program view.
            mTrashPrograms = true;
            SeasonProgram seasonProgram = mUpcomingProgramAdapter.getItem(position);
            mMetadataActivity.switchToProgramView(seasonProgram.getProgramId());
        }
    };

    public SeriesProgramsView(Context context) {
        super(context);
        init(context);
    }

    public SeriesProgramsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeriesProgramsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors so the view works whether it is built in code or inflated
     * from XML.
     */
    private void init(Context context) {
        mContext = context;
        mTagId = -1;
        mHasSetSeries = false;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout with this view as the attached parent; every findViewById below
        // depends on this having run first.
        mInflater.inflate(R.layout.metadata_series_programs_view, this, true);
        mTagId = -1;
        // Captured once here and never refreshed by this class.
        mConfiguration = getResources().getConfiguration();

        mListView = (ListView) findViewById(R.id.seriesListView);
        mSeasonSectionListView = (SectionListView) findViewById(R.id.seasonsListView);
        mSeasonSectionListView.setBackgroundResource(android.R.color.transparent);
        mSeasonSectionListViewParent = (FrameLayout) findViewById(R.id.seasonlistview_frame);

        mLoadingWidget = (ProgressBar) findViewById(R.id.loadingWidget);

        mHorizontalScroller = (HorizontalScrollView) findViewById(R.id.programHeadersScrollView);
        // Touches on the tab strip are forwarded to the activity through onTouch.
        mHorizontalScroller.setOnTouchListener(this);

        // Substitute a small ProgressBar for the layout's one on small and normal screens.
        switch (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // The layout params are read before removal so the replacement takes the same
                // position and size. Re-adding it puts it last among the children, which draws it
                // above its siblings. Other screen sizes keep the bar from the layout.
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) mLoadingWidget.getLayoutParams();
                removeView(mLoadingWidget);
                mLoadingWidget = new ProgressBar(mContext, null,
                        android.R.attr.progressBarStyleSmall);
                mLoadingWidget.setLayoutParams(params);
                addView(mLoadingWidget);
                break;
        }
    }

    public void setMetadataActivity(MetadataActivity metadataActivity) {
        mMetadataActivity = metadataActivity;
    }

    public void setSeries(Series series) {
        // A null series still sets the guard, so a null first call blocks every later attempt to
        // set a real series.
        if (!mHasSetSeries) {
            mHasSetSeries = true;
            mSeries = series;
            if (mSeries != null) {
                // Cached results call createTabs synchronously, so tabs can appear while this
                // method is still running; the order here fixes which cached data is present at
                // each rebuild.
                getSlideShow();
                getArticles();
                getUpcomingPrograms();
            }
        }
    }

    /**
     * Get Articles for mSeries from the cache if the data exists
     * otherwise use the TalraLinClient to retrieve the articles from server
     */
    private void getArticles() {
        mArticles = TalraLinClient.getInstance().getCachedArticles(mSeries.Id);
        // An empty cached list counts as a miss and triggers a server request for up to 10
        // articles.
        if (mArticles == null || mArticles.size() == 0) {
            TalraLinClient.getInstance().getArticles(mSeries.Id, 10L, new TalraLinClient.DefaultApiCallback<List<Article>>() {
                @Override
                public void onCompleted(List<Article> articles) {
                    mArticles = articles;
                    // The context must be an Activity for this cast. The adapter and tabs are
                    // built inside runOnUiThread because createTabs changes views.
                    Activity root = (Activity) mContext;
                    root.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateArticleAdapter();
                        }
                    });
                }
            });
        } else {
            populateArticleAdapter();
        }
    }

    private void populateArticleAdapter() {
        // Each new adapter rebuilds all tabs, not only the News tab.
        mArticleAdapter = new ArticleAdapter(mContext, mArticles);
        createTabs();
    }

    /**
     * Get SlideShows for mSeries from the cache if the data exists
     * otherwise use the TalraLinClient to retrieve the slideshows from server
     */
    private void getSlideShow() {
        // The cache is asked for 10 slideshows as an int, while the server request below passes
        // 10L.
        mSlideshows = TalraLinClient.getInstance().getCachedSlideShows(mSeries.Id, 10);
        if (null == mSlideshows || mSlideshows.size() == 0) {
            TalraLinClient.getInstance().getSlideShows(mSeries.Id, 10L, new TalraLinClient.DefaultApiCallback<List<Slideshow>>() {
                @Override
                public void onCompleted(List<Slideshow> slideshows) {
                    mSlideshows = slideshows;
                    // As with articles, this cast needs an Activity context, and the rebuild is
                    // moved onto the UI thread.
                    Activity root = (Activity) mContext;

                    root.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateSlideshowAdapter();
                        }
                    });
                }
            });
        } else {
            populateSlideshowAdapter();
        }
    }

    private void populateSlideshowAdapter() {
        mSlideshowAdapter = new SlideshowAdapter(mContext, mSlideshows);
        createTabs();
    }

    /**
     * runOnUIThread is true when called from a network callback and false for cache hits, which
     * already run on the caller's thread.
     */
    private void populateView(boolean runOnUIThread, final SeriesPrograms seriesPrograms) {
        seasonPrograms = new ArrayList<SeasonProgram>();
        if (seriesPrograms != null) {
            // Each program id becomes one SeasonProgram with -1 as its second argument, so three
            // ids yield three list rows in the same order.
            for (int i = 0; i < seriesPrograms.ProgramUnityIds.size(); i++) {
                SeasonProgram seasonProgram = new SeasonProgram(seriesPrograms.ProgramUnityIds.get(i), -1);
                seasonPrograms.add(seasonProgram);
            }
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With no ids, or with no activity yet, no adapter is made and createTabs is not
                // called, so the Upcoming tab never appears from this load.
                if (seasonPrograms.size() > 0 && SeriesProgramsView.this.mMetadataActivity != null) {
                    mUpcomingProgramAdapter =
                            new ProgramIdAdapter(SeriesProgramsView.this.mMetadataActivity,
                                    R.layout.metadata_program_list_item_view,
                                    seasonPrograms);

                    createTabs();
                }
            }
        };

        if (runOnUIThread) {
            // View.post queues the runnable on the UI thread's message queue.
            post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Rebuilds the header tabs from whichever data has been loaded so far.
     */
    private void createTabs() {

        LinearLayout headerWidget = (LinearLayout) findViewById(R.id.programHeaderLayout);
        headerWidget.removeViews(0, headerWidget.getChildCount());
        mTagId = -1;

        // Upcoming Programs
        if (mUpcomingProgramAdapter != null) {
            SeriesProgramHeaderView upcomingWidget =
                    new SeriesProgramHeaderView(mContext, "Upcoming", String.format("%d Airings", mUpcomingProgramAdapter.getCount()));
            // These ids match the cases in setSelectedSeriesProgramHeaderView's switch, which
            // decides the content shown for each tab.
            upcomingWidget.setId(0);
            upcomingWidget.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (view instanceof SeriesProgramHeaderView) {
                        setSelectedSeriesProgramHeaderView((SeriesProgramHeaderView) view);
                    }
                }
            });

            if (mTagId == -1) {
                mTagId = upcomingWidget.getId();
                setSelectedSeriesProgramHeaderView(upcomingWidget);
            }
            headerWidget.addView(upcomingWidget);
        }

        // Episodes
        if (mSeries.SeasonNums != null && mSeries.SeasonNums.size() > 0) {
            SeriesProgramHeaderView episodeWidget =
                    new SeriesProgramHeaderView(mContext, "Episodes", String.format("%d Seasons", mSeries.SeasonNums.size()));
            episodeWidget.setId(1);
            episodeWidget.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (view instanceof SeriesProgramHeaderView) {
                        setSelectedSeriesProgramHeaderView((SeriesProgramHeaderView) view);
                    }
                }
            });

            if (mTagId == -1) {
                mTagId = episodeWidget.getId();
                // Selecting Episodes calls getSeasons, so each rebuild that picks this tab first
                // starts another season request.
                setSelectedSeriesProgramHeaderView(episodeWidget);
            }
            headerWidget.addView(episodeWidget);
        }

        // News
        if (mArticleAdapter != null && mArticleAdapter.getCount() > 0) {
            SeriesProgramHeaderView articleWidget =
                    new SeriesProgramHeaderView(mContext, "News", String.format("%d Articles", mArticles.size()));
            articleWidget.setId(2);
            articleWidget.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (view instanceof SeriesProgramHeaderView) {
                        setSelectedSeriesProgramHeaderView((SeriesProgramHeaderView) view);
                    }
                }
            });

            if (mTagId == -1) {
                mTagId = articleWidget.getId();
                setSelectedSeriesProgramHeaderView(articleWidget);
            }
            headerWidget.addView(articleWidget);
        }

        // Slideshow
        if (mSlideshowAdapter != null && mSlideshowAdapter.getCount() > 0) {
            SeriesProgramHeaderView slideshowWidget =
                    new SeriesProgramHeaderView(mContext, "Slideshows",
                            String.format("%d Galleries", mSlideshows.size()));
            slideshowWidget.setId(3);
            slideshowWidget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view instanceof SeriesProgramHeaderView) {
                        setSelectedSeriesProgramHeaderView((SeriesProgramHeaderView) view);
                    }
                }
            });

            if (mTagId == -1) {
                mTagId = slideshowWidget.getId();
                setSelectedSeriesProgramHeaderView(slideshowWidget);
            }

            headerWidget.addView(slideshowWidget);
        }

        // When no tab qualifies the spinner is hidden, so loads that all come back empty leave
        // neither a list nor a spinner.
        if (mTagId == -1) {
            mLoadingWidget.setVisibility(View.GONE);
        }
    }

    private void setSelectedSeriesProgramHeaderView(SeriesProgramHeaderView selectedSeriesProgramHeaderView) {

        // The old highlight is cleared even if createTabs already removed that view, so the stored
        // reference can point to a detached tab.
        if (mSelectedSeriesProgramHeaderView != null) {
            mSelectedSeriesProgramHeaderView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        }
        mSelectedSeriesProgramHeaderView = selectedSeriesProgramHeaderView;
        mSelectedSeriesProgramHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.tab_color));

        // The switch shows the selected content, or the spinner when that tab's adapter is still
        // null.
        mTagId = selectedSeriesProgramHeaderView.getId();
        switch (mTagId) {
            case 0:
                if (mUpcomingProgramAdapter != null) {
                    mLoadingWidget.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.setAdapter(mUpcomingProgramAdapter);
                    mListView.setOnItemClickListener(mUpcomingOnItemClickListener);
                } else {
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                mSeasonSectionListViewParent.setVisibility(View.GONE);
                break;
            case 1:
                // Every selection of this tab fetches the seasons again; the section list is shown
                // right away and fills in when populateEpisodeView runs.
                if (mSeries != null && mSeries.SeasonNums.size() > 0) {
                    if (mSeries.SeasonNums != null) {
                        getSeasons();
                    }
                    mListView.setVisibility(View.GONE);
                    mLoadingWidget.setVisibility(View.GONE);
                    mSeasonSectionListViewParent.setVisibility(View.VISIBLE);
                } else {
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    mSeasonSectionListViewParent.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (mArticleAdapter != null) {
                    mLoadingWidget.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.setAdapter(mArticleAdapter);
                    mListView.setOnItemClickListener(mArticleOnItemClickListener);
                } else {
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                mSeasonSectionListViewParent.setVisibility(View.GONE);
                break;
            case 3:
                if (mSlideshowAdapter != null) {
                    mLoadingWidget.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.setAdapter(mSlideshowAdapter);
                    mListView.setOnItemClickListener(mSlideshowOnItemClickListener);
                } else {
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                mSeasonSectionListViewParent.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void getUpcomingPrograms() {
        // A cache hit is used as is and builds the tab synchronously; otherwise a one-element id
        // list is sent to the server.
        if (null != mSeries) {

            final long seriesId = mSeries.Id;

            SeriesPrograms cachedSeriesPrograms =
                    TalraLinClient.getInstance()
                            .getCachedProgramIdsForSeries(seriesId, NUM_UPCOMING);

            if (cachedSeriesPrograms != null) {
                populateView(false, cachedSeriesPrograms);
            } else {
                List<Long> seriesIds = new ArrayList<Long>();
                seriesIds.add(seriesId);

                TalraLinClient.getInstance()
                        .getProgramIdsForSeries(seriesIds, NUM_UPCOMING)
                        .beginExecute(new TalraLinClient.DefaultApiCallback<List<SeriesPrograms>>() {
                            @Override
                            public void onCompleted(List<SeriesPrograms> result) {
                                // Only a single result whose id matches this series is used. A
                                // single result with another id is dropped without a rebuild, and
                                // a null or different-sized result rebuilds with no upcoming
                                // programs.
                                if (result != null && result.size() == 1) {
                                    SeriesPrograms firstResult = result.get(0);
                                    if (firstResult.SeriesUnityId.longValue() == seriesId) {
                                        populateView(true, firstResult);
                                    }
                                } else {
                                    populateView(true, null);
                                }
                            }
                        });
            }
        }
    }

    private void getSeasons() {
        // Shows the spinner while the request is in flight.
        mLoadingWidget.setVisibility(View.VISIBLE);
        final long seriesId = mSeries.Id;
        TalraLinClient.getInstance().getSeasons(seriesId, mSeries.SeasonNums)
                .beginExecute(new TalraLinClient.DefaultApiCallback<SeriesSeasons>() {

                    @Override
                    public void onCompleted(SeriesSeasons result) {
                        // A null result or one for a different series is ignored, which leaves the
                        // spinner visible.
                        if ((null != result) && (result.SeriesId == seriesId)) {
                            new SectionListLinker(SeriesProgramsView.this);
                            // SeasonData is given this view and the seasons before the UI-thread
                            // runnable builds the adapter.
                            SeasonData.setSeriesProgramsView(SeriesProgramsView.this);
                            SeasonData.setSeriesSeasons(result);
                            mMetadataActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Made visible only to be hidden again at the start of
                                    // populateEpisodeView.
                                    mLoadingWidget.setVisibility(View.VISIBLE);
                                    populateEpisodeView();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Runs on the UI thread after SeasonData is filled. It sets a new pinned section header and a
     * new SeasonAdapter on each call, and turns fast scrolling off.
     */
    private void populateEpisodeView() {
        mLoadingWidget.setVisibility(View.GONE);
        sectionView = new SectionView(this.mContext);
        mSeasonSectionListView.setPinnedHeaderView(sectionView);
        mSeasonAdapter = new SeasonAdapter(mMetadataActivity);
        mSeasonSectionListView.setAdapter(mSeasonAdapter);
        mSeasonSectionListView.invalidate();
        mSeasonSectionListView.setFastScrollEnabled(false);
    }

    /**
     * Can be called from any thread; the work is moved to the UI thread because it touches the
     * adapter and the list. The null checks are needed because the adapter exists only after
     * seasons load.
     */
    public void refreshList() {

        mMetadataActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSeasonAdapter != null) {
                    mSeasonAdapter.notifyDataSetChanged();
                }
                if (SeriesProgramsView.this.mSeasonSectionListView != null) {
                    SeriesProgramsView.this.mSeasonSectionListView.invalidate();
                }
            }
        });
    }

    public void setSectionWatched(String key) {
        // Before seasons load there is no adapter, so the key is dropped.
        if (mSeasonAdapter != null) {
            mSeasonAdapter.populateWatched(key);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mMetadataActivity.onSeriesProgramTouchEvent(v, event);
        // Returning false lets the scroll view still handle the touch and scroll the tabs after
        // the activity has seen the event.
        return false;
    }
}
