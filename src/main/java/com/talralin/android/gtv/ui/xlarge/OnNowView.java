/*
 * Fills a dashboard list with up to 64 top recommendations for the current half-hour slot.
 * fetchData reads the local cache on a background thread and shows the cached list at once if it
 * has more than 15 entries, then schedules a server fetch 10 minutes later in that case and with
 * no delay otherwise. The same refresh task is also registered for new show-time data, and all
 * list updates are posted to the view's UI thread.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.text.format.DateUtils;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.gtv.R;
import com.talralin.android.api.model.persistance.DataRefreshManager;
import com.talralin.android.utility.UIHelpers;

import java.util.List;
import java.util.TimerTask;

public class OnNowView extends RecommendableDashboardListView
{
    public OnNowView(Dashboard dashboard)
    {
        super(dashboard);
    }

    @Override
    protected void fetchData()
    {
        this.showLoadingImage();
        
        Thread thread = new Thread() {
            public void run() {
                
                long refreshDelay = 0; 
            
                //do a quick get using cached data
                final List<Recommendable> cachedRecommendables = TalraLinClient.getInstance().getCachedTopRecommended(getStartTime(), getEndTime(), 64);
    
                // More than 15 entries is enough to show: 16 are shown, but with 15 nothing is
                // shown and the server fetch runs without delay.
                if (cachedRecommendables != null && cachedRecommendables.size() > 15)
                {       
                    post(new Runnable()
                    {
                        public void run()
                        {
                            populateAdapter(cachedRecommendables);
                        }
                    });
    
                    refreshDelay = 10 * DateUtils.MINUTE_IN_MILLIS;
                }
    
                startDataRefresh(refreshDelay);
            }};
            
        thread.start(); 
    }
    
    protected void startDataRefresh(long refreshDelay)
    {
        // Get fresh data
        refreshDataTask = new TimerTask()
        {
            @Override
            public void run()
            {
                OnNowView.this.showLoadingImage();
                TalraLinClient.getInstance().getTopRecommended(getStartTime(), getEndTime(), 64).beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>()
                {
                    @Override
                    public void onException(final Exception ex)
                    {
                        ex.printStackTrace();
                        
                        post(new Runnable()
                        {
                            public void run()
                            {
                                // Any fetch error shows the general error dialog on the UI thread.
                                UIHelpers.showDialog(mDashboard, R.string.gtv_login_error_title, R.string.gtv_login_unknown_error);
                            }
                        });
                    }
  
                    @Override
                    public void onCompleted(final List<Recommendable> result)
                    {
                        post(new Runnable()
                        {
                           public void run()
                           {
                               populateAdapter(result); 
                           }
                        });
                      
                    }
                });
            }

           
           
        };

        // Runs once after the delay, and again whenever DataRefreshManager signals new show-time
        // data.
        DataRefreshManager.scheduleOnce(refreshDelay, refreshDataTask);
        DataRefreshManager.registerForNewShowTimeDataRefresh(refreshDataTask);
    }
    
    private long getStartTime()
    {
        // Floors the current epoch time to a 30-minute boundary of 1800000 ms; 10:47:12 becomes
        // 10:30:00, and getEndTime then gives 11:00:00.
        return (System.currentTimeMillis() / 1800000) * 1800000;
    }

    private long getEndTime()
    {
        return getStartTime() + 1800000; 
    }
}
