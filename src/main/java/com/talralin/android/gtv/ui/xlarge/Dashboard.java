/*
 * Hosts a television dashboard whose four content panels (on-now, suggested, favorites grid and
 * full grid) are all added to one container, each paired with a NavigationItemView in a
 * horizontally scrolling tab strip. currentNavigationIndex is the shared state naming the selected
 * tab, and getSelectedItem turns it into that panel's DashboardItemInterface. Up, down, select,
 * page and refresh requests are forwarded to that panel. Key-down events from the strip and the
 * panels reach onKey, which jumps straight to a tab on digit or color keys and otherwise hands the
 * event, with this activity as the InputKeyInterface, to InputKeyDeterminer. Left and right go to
 * the panel when the source view lies inside it and otherwise step between tabs. A one-second
 * timer updates the clock label, refreshes the selected panel at each minute and broadcasts the
 * time, a rating broadcast and a message observer also feed in, and onCreate sets all of this up
 * while onDestroy takes it down.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.GradientTextView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.lineup.ProviderZipCodeActivity;
import com.talralin.android.gtv.login.LoginView;
import com.talralin.android.gtv.notifications.MessageReceiver;
import com.talralin.android.gtv.utility.ViewHelpers;
import com.talralin.android.gtv.utility.receivers.ClockReceiver;
import com.talralin.android.input.KeyCode;
import com.talralin.android.logging.Logger;
import com.talralin.android.notifications.MessageSync;
import com.talralin.android.utility.InputKeyDeterminer;
import com.talralin.android.utility.InputKeyInterface;
import com.talralin.android.utility.UIHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class Dashboard extends Activity implements DashboardItemListener, View.OnKeyListener,View.OnClickListener,InputKeyInterface
{
    private static String LOG_TAG = Dashboard.class.getName();

    public final static int Item_Height=303;
    public final static int Item_Width=405;
    private LayoutInflater inflater;
    private ViewGroup contentContainer;
    
    private HorizontalScrollView navigation;
    private LinearLayout navigationLayout;
    
    private Integer[] mHeaderImages;
    /**
     * Tab titles in the same order as the tabs in navigationLayout; onClick maps a clicked tab's
     * title back to its index with this array.
     */
    private String[] mHeaderTitles;
    /**
     * Index of the selected tab in navigationLayout; it starts at 0, the first item added, and
     * only the move, jump and click handlers change it.
     */
    private int currentNavigationIndex;
    
    private GradientTextView titleText;
    private Timer myTimer;

    private RatingReceiver ratingReceiver;
    
    
    OnNowView onNowView;
    DashboardSuggestedView suggestedView;
    DashboardGridView favoritesGridView;
    DashboardGridView gridView;
    UpcomingView upcomingView;
    
    /**
     * The digit keys 1 to 4 and both sets of color keys, all of which onKey turns into direct tab
     * jumps.
     */
    private final Integer[] directNavigationKeys = new Integer[]{
    	KeyCode.KEYCODE_1.getNumber(),
    	KeyCode.KEYCODE_2.getNumber(),
    	KeyCode.KEYCODE_3.getNumber(),
    	KeyCode.KEYCODE_4.getNumber(),
    	KeyCode.KEYCODE_PROG_BLUE.getNumber(),
    	KeyCode.KEYCODE_PROG_GREEN.getNumber(),
    	KeyCode.KEYCODE_PROG_RED.getNumber(),
    	KeyCode.KEYCODE_PROG_YELLOW.getNumber(),
    	KeyCode.KEYCODE_BLUE.getNumber(),
    	KeyCode.KEYCODE_GREEN.getNumber(),
    	KeyCode.KEYCODE_RED.getNumber(),
    	KeyCode.KEYCODE_YELLOW.getNumber(),
    };
    
	/**
	 * Builds the dashboard in a fixed order. inflater must be set before createDashboardTime
	 * inflates the clock. The panels are appended so that child i of navigationLayout pairs with
	 * mHeaderTitles[i], which onClick relies on. Only the first item is created selected, matching
	 * currentNavigationIndex's default of 0. The launch ids use -1 for none; each one is shown
	 * through ViewHelpers.showMetaData and then cleared, so it is not shown again when the
	 * activity is created anew.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        super.setContentView( R.layout.gtv_dashboard);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        contentContainer = (ViewGroup) findViewById(R.id.gtv_dashboardContentContainer);
        
        createDashboardTime();
       
        mHeaderTitles = new String[] {
        		getResources().getString(R.string.gtv_on_now_tab),
        		getResources().getString(R.string.gtv_suggested_tab),
        		getResources().getString(R.string.gtv_favorites_tab),
        		getResources().getString(R.string.gtv_grid_tab),
    	};
        
        mHeaderImages = new Integer[] {   	
        		R.drawable.gtv_yellow_1,
        		R.drawable.gtv_blue_2,
        		R.drawable.gtv_red_3,
        		R.drawable.gtv_green_4,	
        		R.drawable.gtv_white_5,
    		};

        navigation = (HorizontalScrollView) findViewById(R.id.gtv_navigation);
        navigationLayout = (LinearLayout) findViewById(R.id.gtv_navigationLayout);
        
        onNowView = new OnNowView(this);
        contentContainer.addView(onNowView);
        addDashboardItem(mHeaderTitles[0], mHeaderImages[0], onNowView, true);

        suggestedView = new DashboardSuggestedView(this,2);
        contentContainer.addView(suggestedView);
        addDashboardItem(mHeaderTitles[1], mHeaderImages[1], suggestedView,false);
                
        favoritesGridView = new DashboardGridView(this, true,3);
        contentContainer.addView(favoritesGridView);
        addDashboardItem(mHeaderTitles[2], mHeaderImages[2], favoritesGridView,false);
        
        gridView = new DashboardGridView(this, false,3);
        contentContainer.addView(gridView);
        addDashboardItem(mHeaderTitles[3], mHeaderImages[3], gridView,false);
            
        favoritesGridView.setGridListener(gridView);
        gridView.setGridListener(favoritesGridView);
        
        navigation.setOnKeyListener(this);
        navigation.setOnClickListener(this);
        
        // Refreshes the selected panel whenever this action is broadcast; onDestroy unregisters
        // it.
        IntentFilter intentFilter = new IntentFilter("com.talralin.android.RATING_RECEIVER");
        ratingReceiver = new RatingReceiver();
	    this.registerReceiver(ratingReceiver, intentFilter);

        
        // data is cast to Intent, so MessageSync must notify with an Intent; runOnUiThread makes
        // MessageReceiver.ReceiveMessage run on the UI thread whichever thread calls update.
        messageObserver = new Observer(){
			public void update(Observable sync, final Object data) {
				runOnUiThread(new Runnable() {
	                    public void run() {
	                    		MessageReceiver.ReceiveMessage(Dashboard.this, (Intent) data, true);
                            }
				});
			}
        };
        MessageSync.registerForMessages(messageObserver);
        
        if(-1 != Main.getLaunchSeriesId())
        {
        	// The series id goes in the second argument with -1 in the others, while the program
        	// id below goes in the first.
        	ViewHelpers.showMetaData(this, -1, Main.getLaunchSeriesId(), -1);
        	Main.clearLaunchSeriesId();
        }
        
        if(-1 != Main.getLaunchProgramId())
        {
        	ViewHelpers.showMetaData(this, Main.getLaunchProgramId(), -1, -1);
        	Main.clearLaunchProgramId();
        }
    }
    
    /**
     * Undoes what onCreate registered: the rating receiver, the clock timer, whose ticks would
     * otherwise keep posting view updates, and the message observer, checked for null since the
     * field starts as null.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
        unregisterReceiver(ratingReceiver);
        myTimer.cancel();
    	if (messageObserver != null)
        {
        	MessageSync.deleteMessageRegistration(messageObserver);
        }
    }
	
	
	
   /**
    * Wraps a panel in a NavigationItemView and appends it to the tab strip; onCreate adds each
    * panel to contentContainer before calling this. Both the tab and the panel send clicks to
    * onClick, and the panel also sends its key events to onKey.
    */
   private void addDashboardItem(String title, int imageId, View view, boolean selected)
   {
	   NavigationItemView navItemView = new NavigationItemView(this, title, imageId, view);
	   navItemView.setSelected(selected);

	   navItemView.setOnClickListener(this);
	   navItemView.setClickable(true);
	   
	   view.setOnKeyListener(this);
	   view.setOnClickListener(this);
	   view.setClickable(true);
       
       
	   navigationLayout.addView(navItemView);
   }
   
    
    
    /**
     * Asks for a 32-bit RGBA window format once the window exists.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
    /**
     * Inflates the clock layout, keeps its text view in titleText for Timer_Tick and starts the
     * one-second timer. titleText is assigned before scheduling because the first tick is due at
     * once. A failure to schedule is only logged, and the header still receives the clock layout.
     */
    private void createDashboardTime()
    {
        RelativeLayout timeLayout = (RelativeLayout) inflater.inflate(R.layout.gtv_dashboard_time, null);
        titleText=(GradientTextView) timeLayout.findViewById(R.id.gtv_contextTime);

        myTimer = new Timer();
        try
        {
            // The first tick runs at once and then every second on the Timer thread, at a fixed
            // rate so that one tick of each minute falls on second 0. Timer_Tick is posted to the
            // UI thread because it updates views.
            myTimer.scheduleAtFixedRate(new TimerTask() 
            {          
                 @Override
                 public void run() {
                	 runOnUiThread(Timer_Tick);
                 }

            }, 0, 1000);
        } 
        catch (Exception e) 
        {
            Logger.Log.e(LOG_TAG, e.getMessage());
            e.printStackTrace();
        }

        
        RelativeLayout timeHeader=(RelativeLayout)findViewById(R.id.gtv_catetoryMenuTime);
        timeHeader.addView(timeLayout);
    }
    
    /**
     * Runs on the UI thread once per timer tick. At 14:05:00 the label reads 2:05 PM and, since
     * the seconds are 0, the selected panel is refreshed; at 14:05:37 only the label changes. Each
     * tick also broadcasts ClockReceiver.Action with dateMS holding the same instant in epoch
     * milliseconds, so listeners share the label's time.
     */
    private Runnable Timer_Tick = new Runnable() 
    {
         public void run() 
         {
        	 Date d=new Date();
        	 SimpleDateFormat df = new SimpleDateFormat("h:mm a");
             titleText.setText(df.format(d));
             titleText.invalidate();
        	 
        	 //Refresh the selected item when the tick falls on the minute
        	 if(0 == d.getSeconds())
        	 {
        		 getSelectedItem().refresh();
        	 }
        	 
        	 
        	 Intent i = new Intent();
        	 i.putExtra("dateMS", d.getTime());
        	 i.setAction(ClockReceiver.Action);
        	 sendBroadcast(i);
         }
    };
    
    
    
    /**
     * Set in onCreate and removed from MessageSync in onDestroy.
     */
    private Observer messageObserver = null;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {        
        MenuItem loginItem = menu.add("Login");
        loginItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	 					    
		    public boolean onMenuItemClick(MenuItem item)
		    {
		    	Dashboard.this.finish();
		        System.gc();
		        Intent intent = new Intent(Dashboard.this,LoginView.class);
		        Dashboard.this.startActivity(intent);   
		        return true;
		    }
		});
       
        if(!TalraLinClient.getInstance().getIsAutoGeneratedUser())
        {
	        MenuItem logout = menu.add("Logout");
	        logout.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			    
			    public boolean onMenuItemClick(MenuItem item)
			    {
			    	TalraLinClient client = TalraLinClient.getInstance();
			    	
			    	client.setLineupId(-1);
			    	client.logout();
			        Dashboard.this.finish();
			        System.gc();
			        Intent intent = new Intent(Dashboard.this,Main.class);
			        Dashboard.this.startActivity(intent);
			        return true;
			    }
			});
        }
        MenuItem provider = menu.add("Change Lineup");
	        provider.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			    
			    public boolean onMenuItemClick(MenuItem item)
			    {
			    	Dashboard.this.finish();
			        System.gc();
			        Intent intent = new Intent(Dashboard.this,ProviderZipCodeActivity.class);
			        Dashboard.this.startActivity(intent);
			        return true;
			    }
			});
        
        return super.onCreateOptionsMenu(menu);
    }
 
    /**
     * When UIHelpers.getIsViewAChildOf places the source view under the selected panel, that panel
     * gets the move and its answer is returned as is, so a move from inside a panel never changes
     * tabs here. Otherwise the selection steps one tab left. With index 2, tab 2 is deselected,
     * tab 1 is selected and scrolled to, and the index becomes 1. At index 0 nothing changes and
     * false is returned.
     */
    public boolean onMoveLeft(View view)
    {
    	final int currentIndex = currentNavigationIndex;
    	
    	if(currentIndex >= 0 && currentIndex < navigationLayout.getChildCount() && 
    			UIHelpers.getIsViewAChildOf((ViewGroup)((NavigationItemView)navigationLayout.getChildAt(currentNavigationIndex)).view, view))
        {
    		DashboardItemInterface selectedItem = getSelectedItem();
	        if(null != selectedItem)
	        {
	            return selectedItem.onMoveLeft(view);
	        }
        }
    	if(currentIndex > 0)
    	{
    		final int nextIndex = currentIndex -1;
    		
    		((NavigationItemView)navigationLayout.getChildAt(currentIndex)).setSelected(false);
    		NavigationItemView nextItem = ((NavigationItemView)navigationLayout.getChildAt(nextIndex));
    		nextItem.setSelected(true); 
    		navigation.scrollTo(nextItem.getLeft(), nextItem.getTop());
    		
    		currentNavigationIndex = nextIndex;
    		return true;
    	}
    	return false;
    }

    /**
     * Mirrors onMoveLeft. Outside the selected panel the selection steps right only while a next
     * tab exists, so with four tabs index 3 returns false.
     */
    public boolean onMoveRight(View view)
    {
    	final int currentIndex = currentNavigationIndex;
    	
    	if(currentIndex >= 0 && currentIndex < navigationLayout.getChildCount() && 
    			UIHelpers.getIsViewAChildOf((ViewGroup)((NavigationItemView)navigationLayout.getChildAt(currentNavigationIndex)).view, view))
        {
    		DashboardItemInterface selectedItem = getSelectedItem();
	        if(null != selectedItem)
	        {
	            return selectedItem.onMoveRight(view);
	        }
        }
    	
    	if(currentIndex + 1< navigationLayout.getChildCount())
    	{
    		final int nextIndex = currentIndex + 1;
    		
    		((NavigationItemView)navigationLayout.getChildAt(currentIndex)).setSelected(false);
    		NavigationItemView nextItem = ((NavigationItemView)navigationLayout.getChildAt(nextIndex));
    		nextItem.setSelected(true); 
    		navigation.scrollTo(nextItem.getLeft(), nextItem.getTop());
    		
    		currentNavigationIndex = nextIndex;
    		return true;
    	}
    	return false;
    }

    /**
     * Up, down, select and both page moves always go to the selected panel, wherever the source
     * view is.
     */
    public boolean onMoveUp(View view)
    {
    	DashboardItemInterface selectedItem = getSelectedItem();
        if(null != selectedItem)
        {
            return selectedItem.onMoveUp(view);
        }
        return false;
    }

    public boolean onMoveDown(View view)
    {
    	DashboardItemInterface selectedItem = getSelectedItem();
        if(null != selectedItem)
        {
            return selectedItem.onMoveDown(view);
        }
        return false;
    }

    public boolean onSelect(View view)
    {
    	DashboardItemInterface selectedItem = getSelectedItem();
        if(null != selectedItem)
        {
            return selectedItem.onSelect(view);
        }
        return false;
    }

    public boolean onRequestFocus(View view)
    {
    	DashboardItemInterface selectedItem = getSelectedItem();
    	if(null != selectedItem)
        {
        	return false;//not handled
        }
    	return false;
    }
    
    public boolean onPageUp(View view)
    {
    	DashboardItemInterface selectedItem = getSelectedItem();
        if(null != selectedItem)
        {
            return selectedItem.onPageUp(view);
        }
        return false;
    }
    
    public boolean onPageDown(View view)
    {
    	DashboardItemInterface selectedItem = getSelectedItem();
        if(null != selectedItem)
        {
            return selectedItem.onPageDown(view);
        }
        return false;
    }
    
    
    /**
     * True when keyCode is one of the twelve digit and color codes that onKey handles as direct
     * tab jumps.
     */
    public boolean getIsDashboardNavigationKey(int keyCode)
    {
    	boolean foundKey = false;
    	for(int key: directNavigationKeys)
		{
    		if(keyCode == key)
    		{
    			foundKey = true;
    			break;
    		}
		}
    	return foundKey;
    }
    
    /**
     * Acts only on key-down; every other action returns false. Digit 1 or either yellow code jumps
     * to the first tab, 2 or blue to the second, 3 or red to the third, and 4 or green to the
     * fourth; these jumps still return false. Any other key goes to InputKeyDeterminer, and its
     * result is returned.
     */
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {     
       
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
        	if(keyCode == KeyCode.KEYCODE_1.getNumber() 
        			|| keyCode == KeyCode.KEYCODE_PROG_YELLOW.getNumber()
        			|| keyCode == KeyCode.KEYCODE_YELLOW.getNumber())
        	{
        		MoveDashboardToItem(1);
        	}
        	else if(keyCode == KeyCode.KEYCODE_2.getNumber() 
        			|| keyCode == KeyCode.KEYCODE_PROG_BLUE.getNumber()
        			|| keyCode == KeyCode.KEYCODE_BLUE.getNumber())
        	{
        		MoveDashboardToItem(2);
        	}
        	else if(keyCode == KeyCode.KEYCODE_3.getNumber() 
        			|| keyCode == KeyCode.KEYCODE_PROG_RED.getNumber()
        			|| keyCode == KeyCode.KEYCODE_RED.getNumber())
        	{
        		MoveDashboardToItem(3);
        	}
        	else if(keyCode == KeyCode.KEYCODE_4.getNumber() 
        			|| keyCode == KeyCode.KEYCODE_PROG_GREEN.getNumber()
        			|| keyCode == KeyCode.KEYCODE_GREEN.getNumber())
        	{
        		MoveDashboardToItem(4);
        	}
        	else
        	{
        		return InputKeyDeterminer.onKey(this, keyEvent, view); 
        	}
        }
        return false;
    }
    
    /**
     * item is 1-based. For example, item 3 selects child index 2, the favorites grid, scrolls the
     * strip to it and asks that panel for focus at 0, 0. Values above the child count are ignored,
     * and choosing the current tab just reselects it.
     */
    private void MoveDashboardToItem(int item)
    {
    	if(item <= navigationLayout.getChildCount())
    	{
    		final int currentIndex = currentNavigationIndex;
    		final int nextIndex = item-1;
    		((NavigationItemView)navigationLayout.getChildAt(currentIndex)).setSelected(false);
    		NavigationItemView nextItem = ((NavigationItemView)navigationLayout.getChildAt(nextIndex));
    		nextItem.setSelected(true); 
    		navigation.scrollTo(nextItem.getLeft(), nextItem.getTop());
    		
    		currentNavigationIndex = nextIndex;
    		DashboardItemInterface dashboardItem = getSelectedItem();
    		dashboardItem.requestFocus(0, 0);
    	}
    }

	/**
	 * Only tab clicks change anything; panel clicks are only logged. The tab's position comes from
	 * matching its title against mHeaderTitles, with the first match winning, and is used as the
	 * child index, which holds because onCreate adds the tabs in title order. A click on the tab
	 * already selected, or on a tab whose title is not found, leaves the selection alone.
	 */
	public void onClick(View view)
	{
		Logger.Log.i(LOG_TAG, "Dashboard onClick with %s", view.getClass().toString());
		if(NavigationItemView.class.isInstance(view))
		{
			NavigationItemView navItem = (NavigationItemView)view;
			String navTitle = navItem.getTitleTextStr();	
			int position = -1;
			for(int i =0; i < mHeaderTitles.length; i++)
			{
				if(mHeaderTitles[i].equals(navTitle))
				{
					position = i;
					break;
				}
			}
			
			
			if(position >=0 && position != currentNavigationIndex)
			{
				((NavigationItemView)navigationLayout.getChildAt(currentNavigationIndex)).setSelected(false);
	    		final NavigationItemView nextItem = ((NavigationItemView)navigationLayout.getChildAt(position));
	    		nextItem.setSelected(true); 
	    		navigation.scrollTo(nextItem.getLeft(), nextItem.getTop());
	    		
	    		currentNavigationIndex = position;
	    		nextItem.post(new Runnable(){
	    			 
			        public void run() {
			            // Set the selection again on the next UI pass
			        	nextItem.setSelected(true);
			        } 
			    });
	    		
	    		
			}
			
		}
		
	}
    
	/**
	 * Returns the panel held by the tab at currentNavigationIndex; every panel passed to
	 * addDashboardItem must implement DashboardItemInterface, or this cast throws.
	 */
	private DashboardItemInterface getSelectedItem()
	{
		return (DashboardItemInterface)((NavigationItemView)navigationLayout.getChildAt(currentNavigationIndex)).view;
	}
	
	
    /**
     * onRefreshed reports success without doing any work, and the no-argument moves below forward
     * with a null source view.
     */
    public boolean onRefreshed(){return true;}
	public boolean onMoveLeft(){return onMoveLeft(null);}
	public boolean onMoveRight(){return onMoveRight(null);}
	public boolean onMoveUp(){return onMoveUp(null);}
	public boolean onMoveDown(){return onMoveDown(null);}
	
	/**
	 * Refreshes only the selected panel on each rating broadcast; the other panels are not
	 * refreshed here.
	 */
	private class RatingReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			DashboardItemInterface selectedItem = getSelectedItem();
	        if(null != selectedItem)
	        {
	            selectedItem.refresh();
	        }
		}
		
	}
}
