package com.talralin.android.gtv.ui.xlarge;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.gtv.R;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.utility.UIHelpers;

import java.util.List;
import java.util.TimerTask;

/**
 * Dashboard list of airings in the four hours starting at the next half-hour slot.
 */
public class UpcomingView extends RecommendableDashboardListView {
  
  public UpcomingView(Dashboard dashboard) {
    super(dashboard);
  }
  
  @Override
  protected void fetchData() {
    showLoadingImage();
    
    // The cache lookup runs off the UI thread. List updates are posted back to the view.
    Thread getUpcomingThread = new Thread() {
      @Override
      public void run() {

        // Delay before the first web refresh
        long milliseconds = 0;
        
        // Check the cache for some instant gratification
        final List<Recommendable> cachedRecommendables = TalraLinClient.getInstance().getCachedUpcomingAirings(getStartTime(), getEndTime(), 64);
        // A cache of 15 or fewer items is ignored. At most 64 are requested.
        if (cachedRecommendables != null && cachedRecommendables.size() > 15) {
          UpcomingView.this.post(new Runnable() {
            @Override
            public void run() {
              populateAdapter(cachedRecommendables);
            }
          });
          
          // If we display a list retrieved from the cache, re-load via the web in 10 minutes
          milliseconds = 600000L;
        }
        
        // Without usable cached data, refresh from the web immediately
        startDataRefresh(milliseconds);
      }
    };
    getUpcomingThread.start();
  }

  @Override
  protected void startDataRefresh(long delay) {
    // Each call replaces the stored task.
    refreshDataTask = new TimerTask() {

      @Override
      public void run() {
        showLoadingImage();
        // Results arrive off the UI thread, so the adapter is filled through post().
        TalraLinClient.getInstance().getUpcomingAirings(getStartTime(), getEndTime(), 64)
                                   .beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {

          @Override
          public void onException(Exception ex) {
            ex.printStackTrace();
            UpcomingView.this.post(new Runnable() {
            @Override
            public void run() {
              UIHelpers.showDialog(mDashboard,
                                   R.string.gtv_login_error_title,
                                   R.string.gtv_login_unknown_error);
            }
            });
          }

          @Override
          public void onCompleted(final List<Recommendable> result) {
            UpcomingView.this.post(new Runnable() {
              @Override
              public void run() {
                populateAdapter(result);
              }
            });
          }
          
        });
      }
      
    };
    // The task runs once after the delay and again on each new show-time refresh.
    DataRefreshManager.scheduleOnce(delay, refreshDataTask);

    // Register with the DataRefreshManager for the "Show Time" callback
    DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
  }

  // Start of the next 30 minute slot
  private long getStartTime() {
    // Example: at 8:10 the start is 8:30. At exactly 8:00 it is also 8:30, because a full slot is
    // always added. Slots follow 30-minute multiples of epoch time.
    return ((System.currentTimeMillis() / 1800000L) * 1800000L) + 1800000L;
  }
  // Four hours after the start time
  private long getEndTime() {
    return getStartTime() + 14400000L;
  }
}
