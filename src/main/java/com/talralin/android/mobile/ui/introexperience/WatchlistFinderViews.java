/*
 * Runs an intro screen where the user picks shows, with three tabs: Favorites, Suggestions and
 * Search. Tab taps and the search key start requests through TalraLinClient. Each callback only
 * stores its result in a field (_recommended, _subscriptions or _searchResults) and posts a
 * message code to refreshHandler. The handler then rebuilds the shared ListView with a new
 * WatchlistFinderArrayAdapter, but only while selectedTab still names the tab that message belongs
 * to, so a late reply for another tab is dropped. Search-header and refresh-view visibility also
 * goes through the handler, so it is applied in the same queue order as list redraws.
 */
package com.talralin.android.mobile.ui.introexperience;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.ApiCall;
import com.talralin.android.api.ApiException;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.SearchResult;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.Subscriptions;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.mobile.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WatchlistFinderViews extends Dashboard implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String LOG_TAG = WatchlistFinderViews.class.getName();
    /**
     * Message.what codes read by WatchlistRefreshHandler. The first three redraw the list for one
     * tab, UPDATE_NAVIGATION_PANES relabels the tab strip, and HIDE_CONTROLS sets the header and
     * refresh-view visibility.
     */
    private static final int SWITCH_TO_SUGGESTIONS = 1;
    private static final int SWITCH_TO_WATCHLIST = 2;
    private static final int SWITCH_TO_SEARCH = 3;
    private static final int UPDATE_NAVIGATION_PANES = 4;
    private static final int HIDE_CONTROLS = 5;
  
    WatchlistFinderNavigation mFinderNavigation = null;
    private ImageView refreshView= null;
    private ListView listView= null;
    private EditText searchText = null;
    private LinearLayout mSearchHeader;
    private RelativeLayout mRefreshView;
    private LinearLayout mFavoriteMsg;
   
    /**
     * Replaced as a whole by each successful recommendations reply. While it is null,
     * switchToSuggestions leaves the list untouched.
     */
    private List<WatchlistFinderItem> _recommended = null;
    /**
     * Last favorites reply. A null value makes switchToWatchlist show the empty-favorites message.
     */
    private Subscriptions _subscriptions = null;
    /**
     * Stays null until the first search completes. Until then the Search tab shows an empty list.
     */
    private SearchResult _searchResults = null;
    
    private WatchlistFinderArrayAdapter listAdapter = null;
    /**
     * The handler compares this against the exact strings "Suggestions", "Favorites" and "Search".
     * It must be set to the new tab before that tab's request can complete.
     */
    private String selectedTab = "Suggestions";

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it is
	 * bound to that thread's looper and all list and visibility changes run there.
	 */
	WatchlistRefreshHandler refreshHandler = new WatchlistRefreshHandler();
     
    /**
     * Binds WatchlistFinderItem objects to WatchlistFinderItemView rows. The layout id given to
     * the constructor is never used to inflate rows, because getView builds or reuses the rows
     * itself.
     */
    public class WatchlistFinderArrayAdapter extends ArrayAdapter<WatchlistFinderItem> {
    	public WatchlistFinderArrayAdapter(Context context, int layoutViewResourceId, List<WatchlistFinderItem> items) {
    		super(context, layoutViewResourceId, items);
		}

		@Override 
    	public View getView(int position, View convertView, ViewGroup parent){
    		//get the data item for this position
    		WatchlistFinderItem listItem = getItem(position);
    		// The new item's view link is cleared, and on reuse the recycled row's previous item
    		// is detached too. This keeps an item that scrolled away from pointing at a row that
    		// now shows another item.
    		listItem.setWatchlistFinderItemView(null);
    		// Check if an existing view is being reused, otherwise create a new one
    		WatchlistFinderItemView listItemView = null;
    		// A convertView is reused only if it is a WatchlistFinderItemView. Any other view is
    		// ignored and a fresh row is created.
    		if (convertView != null && convertView instanceof WatchlistFinderItemView) {
    			listItemView = (WatchlistFinderItemView) convertView;
    			WatchlistFinderItem oldListItem = listItemView.getListItem();
    			oldListItem.setWatchlistFinderItemView(null);
    			listItemView.setInitialState();
    			listItemView.setListItem(listItem);
    			
    		} else {
    			listItemView = new WatchlistFinderItemView(WatchlistFinderViews.this, listItem);
    		}
    		return listItemView;
    	}
    }
    
    /**
     * Closes the loading dialog opened by a refresh tap, then shows the stored recommendations.
     * The adapter wraps the _recommended list itself. Exceptions are printed and swallowed.
     */
    private void switchToSuggestions(){
    	Logger.Log.v(LOG_TAG,"updateUI suggestionsListView is %s visible", (listView.getVisibility() == View.VISIBLE) ? "" : "NOT" );
    	if (_recommended != null) {
    		try {
    			UIUtils.dismissLoadingDialog();
    			listView.setVisibility(View.VISIBLE);
    			listAdapter = new WatchlistFinderArrayAdapter(WatchlistFinderViews.this, android.R.layout.simple_list_item_1, _recommended);
    			if (listAdapter != null) {
    				listView.setAdapter(listAdapter);
    				listView.invalidate();
    			}
    		} catch (Exception e){
    			e.printStackTrace();
    		}
    	    	
    	}
    }
    
    /**
     * Flattens the subscriptions into one list, programs first and then series. For example, 2
     * programs and 1 series give 3 rows and hide the message. An empty or null result shows the
     * favorites message instead of the list.
     */
    private void switchToWatchlist(){

  	  	ArrayList<WatchlistFinderItem> watchlist = new ArrayList<WatchlistFinderItem>();
		if(_subscriptions != null){
			if (_subscriptions.Programs != null)
				for (Program b: _subscriptions.Programs)
					watchlist.add(new WatchlistFinderItem(b));
			if (_subscriptions.Series != null)
				for (Series s: _subscriptions.Series)
					watchlist.add(new WatchlistFinderItem(s));
		}
		
		mFavoriteMsg.setVisibility(watchlist.size() == 0 ? View.VISIBLE :  View.GONE);
		 listView.setVisibility(watchlist.size() == 0 ? View.GONE :  View.VISIBLE);
		 listAdapter = new WatchlistFinderArrayAdapter(WatchlistFinderViews.this, android.R.layout.simple_list_item_1, watchlist);
  		if (listAdapter != null) {
  			listView.setAdapter(listAdapter);
  			listView.invalidate();
  		}
  }

  	/**
  	 * Builds rows from the stored search results, programs before series. Unlike the favorites
  	 * tab, the list stays visible even when it is empty, and no message is shown.
  	 */
  	private void switchToSearch() {
  		ArrayList<WatchlistFinderItem> searchResults = new ArrayList<WatchlistFinderItem>();
  		if (_searchResults != null) {
  			if (_searchResults.getPrograms() != null) { 
  				for (Program p: _searchResults.getPrograms()){
  					Logger.Log.v(LOG_TAG,"switchToSearch %s", p.Title);
  					searchResults.add(new WatchlistFinderItem(p));
  				}
  				
  			
  			}
  			if (_searchResults.getSeries() != null) {
  				for (Series s: _searchResults.getSeries()){
  					Logger.Log.v(LOG_TAG,"switchToSearch %s", s.Name);

  					searchResults.add(new WatchlistFinderItem(s));
  				}
  			}
  		}
  		listView.setVisibility(View.VISIBLE);
  		listAdapter = new WatchlistFinderArrayAdapter(WatchlistFinderViews.this, android.R.layout.simple_list_item_1, searchResults);
  		if (listAdapter != null) {
  			listView.setAdapter(listAdapter);
  			listView.invalidate();
  		}
  	}
  
    /**
     * onCreate looks up every view right after super.onCreate, so the base class must have put
     * this layout in place by then.
     */
    @Override
    protected int getMainViewId() {
		return R.layout.watchlist_finder_view;
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Logger.Log.v(LOG_TAG, "GetStartedView.onCreate");
        

       // The activity is the navigation's base click listener, so tab button taps arrive in
       // onClick.
       LinearLayout remoteNavigation = (LinearLayout) findViewById(R.id.watchlist_finder_navigation);
       mFinderNavigation = new WatchlistFinderNavigation(this, this, remoteNavigation);
       mFinderNavigation.setBaseOnClickListener(this);
       
       searchText = (EditText) findViewById(R.id.watchlist_search_text);
       searchText.setOnEditorActionListener(this);
       // Makes the keyboard's action key report IME_ACTION_SEARCH to onEditorAction.
       searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      
       mSearchHeader = (LinearLayout) findViewById(R.id.searchHeader);
       mRefreshView = (RelativeLayout) findViewById(R.id.watchlist_refresh_layout);
       listView = (ListView)findViewById(R.id.watchlist_finder_recommended_list);
       refreshView = (ImageView) findViewById(R.id.watchlist_refresh_image);
       refreshView.setOnClickListener(this);
       mFavoriteMsg = (LinearLayout) findViewById(R.id.favorit_msg);
       // The favorites message text is filled in only when its container exists in the layout.
       if(mFavoriteMsg != null){
	        TextView favMsg = (TextView) findViewById(R.id.fav_msg_text);
	        favMsg.setText("Right now, your Favorites are empty. But\ndon't sweat it. Just go through and rate\nthe shows in the Suggestions tab, and\nmake sure to Heart (<3) your favorites.\nYour ratings help us tailor suggestions to\nyou in the future. Not seeing some of\nyour top pick? Just hit up the Search tab\nto add more Favorites to your list.");
       }
      
       // Order matters here. The tabs are labelled first with no favorites count, using the
       // initial "Suggestions" tab. Then the header is hidden and the refresh view shown (arg1 1),
       // and only then are suggestions fetched.
       setNavigationPanes(0);
       hideSuggestionsTextAndButton(false, SWITCH_TO_SUGGESTIONS);
       getInitialSuggestions();
    }
    
    
    @Override
    public void onBackPressed(){
    	// Back ends the customizing and goes on to loading, as Skip does on the intro screen.
    	ViewHelpers.launchLoadingActivity(this);
    }
    
    @Override
    public void onClick(View v) {
    	
    	// Tab buttons are told apart by their text. Any button that is not "Suggestions" or
    	// "Search", such as "(3) Favorites", falls to the favorites branch.
    	if (R.id.watchlist_refresh_image == v.getId()) {
    		UIUtils.setLoadingDialog(this, "Loading...");
    		getInitialSuggestions();
    	} else if (v instanceof Button) {
    		Button button = (Button) v;
    		Logger.Log.v(LOG_TAG, "Button Text = %s", button.getText());
    		// The Suggestions tab always fetches afresh. The list changes only when the reply
    		// arrives, and no loading dialog is opened here.
    		if (button.getText().equals("Suggestions")) {
    			mFinderNavigation.setSelectedButton(button);
    			hideSuggestionsTextAndButton(false, SWITCH_TO_SUGGESTIONS);
    			selectedTab ="Suggestions";
    			getInitialSuggestions();
    			mFavoriteMsg.setVisibility(View.GONE);
    		} else if (button.getText().equals("Search")) {
    			// The Search tab redraws from the last stored results straight away, without a new
    			// request.
    			hideSuggestionsTextAndButton(true, SWITCH_TO_SEARCH);
    			mFinderNavigation.setSelectedButton(button);
    			selectedTab = "Search";
    			switchToSearch();
    		} else {
    			
    			mFinderNavigation.setSelectedButton(button);
    			// msgId 0 gives arg1 0, which hides both the search header and the refresh view.
    			hideSuggestionsTextAndButton(false, 0);
    			selectedTab = "Favorites";
    			getFavorites();
    		}
    	}
    }
    
    // msgId 0 hides both the search header and the refresh view
    private void hideSuggestionsTextAndButton(Boolean searchSelected, int msgId){
		Logger.Log.v(LOG_TAG, "hideSuggestionsTextAndButton(%s)", searchSelected ? "true" : "false");
		Message msg = new Message();
        msg.what = HIDE_CONTROLS;
      
        // msgId is checked only against zero. For example, (true, SWITCH_TO_SEARCH) gives 2 and
        // (false, SWITCH_TO_SUGGESTIONS) gives 1.
        msg.arg1 = msgId == 0 ? 0 : searchSelected ? 2 : 1;
        // The change is posted rather than applied here, so it runs on the handler's thread in
        // order with any pending list redraws.
        refreshHandler.sendMessage(msg);
    }

    /**
     * Mode 2 shows the search header and hides the favorites message, and sets the refresh view
     * INVISIBLE so it keeps its space. Mode 1 closes the keyboard, hides the header and raises the
     * refresh view. Mode 0 closes the keyboard and hides both.
     */
    private void reallyHideSuggestionsTextAndButton(int searchSelected){
		Logger.Log.v(LOG_TAG, "reallyHideSuggestionsTextAndButton(%s)", (searchSelected == 1) ? "true" : "false");
    
        if (searchSelected == 2) {
        		if (mSearchHeader != null) {
        			mSearchHeader.setVisibility(View.VISIBLE);
        			mSearchHeader.bringToFront();
            }
        		if(mFavoriteMsg != null)
        			mFavoriteMsg.setVisibility(View.GONE);
        		if (mRefreshView != null) {
	        		mRefreshView.setVisibility(View.INVISIBLE);
        	} 
        } else if (searchSelected == 1) {
        	if (mSearchHeader != null) {
    			InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    			imManager.hideSoftInputFromWindow(mSearchHeader.getWindowToken(), 0);
        	}
        	if (mSearchHeader != null) {
       			mSearchHeader.setVisibility(View.GONE);
        	}
        	if (mRefreshView != null) {
           		mRefreshView.setVisibility(View.VISIBLE);
           		mRefreshView.bringToFront();
        	}	
        } else {
        	if (mSearchHeader != null) {
    			InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    			imManager.hideSoftInputFromWindow(mSearchHeader.getWindowToken(), 0);
        	}
        	if (mSearchHeader != null) {
       			mSearchHeader.setVisibility(View.GONE);
        	}
        	if (mRefreshView != null) {
           		mRefreshView.setVisibility(View.GONE);
        	}
        }
       // Whatever the mode, the header is raised within its parent afterwards, so it sits above
       // siblings whenever it is visible.
       if (mSearchHeader != null) {
      			mSearchHeader.getParent().bringChildToFront(mSearchHeader);
       }
       if (mRefreshView != null) {
       		mRefreshView.invalidate();
       }
    }
    
    private void getInitialSuggestions(){
    	// The timestamp is used only in the log line.
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
    	Date now = new java.util.Date();
    	String strNow = simpleDateFormat.format(now);
    	Logger.Log.v(LOG_TAG, "getInitialSuggestions %s", strNow);
    	TalraLinClient getRecommendationsClient = TalraLinClient.getInstance();
        // Requests 30 all-time recommendations for the current user's id.
        ApiCall<List<Recommendable>> recommendations = getRecommendationsClient.
        		getAllTimeRecommendation(TalraLinClient.getInstance().getUser().Id, 30);
        
        
		// Failures are logged and close the loading dialog, and nothing is posted to the handler,
		// so the list keeps its previous contents.
		recommendations.beginExecute(new TalraLinClient.DefaultApiCallback<List<Recommendable>>() {

			@Override
			public void onException(Exception ex) {
                Logger.Log.logException(LOG_TAG, ex);
                UIUtils.dismissLoadingDialog();
            }
    		
			@Override
			public void onApiException(ApiException ex) {		
				onException(ex);
			}

			@Override
			public void onCompleted(List<Recommendable> result) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		    	Date now = new java.util.Date();
		    	String strNow = simpleDateFormat.format(now);
		    	Logger.Log.v(LOG_TAG, "getInitialSuggestions %s %s",strNow , 
		          result.toString());
				// Each Recommendable is wrapped in order, so an empty reply gives an empty list
				// rather than leaving _recommended null.
				List<WatchlistFinderItem> rec = new ArrayList<WatchlistFinderItem>();
				for (Recommendable r: result)
					rec.add(new WatchlistFinderItem(r));
				_recommended = rec;
				
				// If another tab is selected by then, the handler drops this redraw, but
				// _recommended keeps the new data.
				refreshHandler.sendEmptyMessage(SWITCH_TO_SUGGESTIONS);
		    	
			}
        });
        
    }
    
    /**
     * Fetches favorites without a loading dialog. A failure is only logged, and the previous
     * _subscriptions and list stay as they were.
     */
    private void getFavorites(){
    	Logger.Log.v(LOG_TAG, "getFavorites");

    	TalraLinClient subscriptionService = TalraLinClient.getInstance();
    	subscriptionService.getWatchlistItems(new TalraLinClient.DefaultApiCallback<Subscriptions>() {

			@Override
			public void onException(Exception ex) {
                Logger.Log.logException(LOG_TAG, ex);
	    	}
			
			@Override
			public void onCompleted(Subscriptions subscriptions) {
				
				Logger.Log.v(LOG_TAG, "getFavorites. onCompleted %s", subscriptions);
		        _subscriptions = subscriptions;
		        refreshHandler.sendEmptyMessage(SWITCH_TO_WATCHLIST);
			}

			@Override
			public void onApiException(ApiException ex) {
				onException(ex);
			}
    	});
    	
    }
	
	class WatchlistRefreshHandler extends Handler {
		
	    /**
	     * Each redraw code runs only for its own tab, so a stale reply cannot overwrite the list
	     * of the tab now shown.
	     */
	    public void handleMessage(Message msg) {
	    	switch(msg.what) {
	    		case SWITCH_TO_SUGGESTIONS:
	    			if ("Suggestions".equals(selectedTab))
	    				switchToSuggestions();
	    			break;
	    		case SWITCH_TO_WATCHLIST:
	    			if ("Favorites".equals(selectedTab))
	    				switchToWatchlist();
	    			break;
	    		case SWITCH_TO_SEARCH:
	    			if ("Search".equals(selectedTab))
	    				switchToSearch();
	    			break;
	    		case UPDATE_NAVIGATION_PANES:
	    			// msg.obj must hold an Integer. setWatchlistCount is the only sender of this
	    			// code.
	    			int watchlistCount = ((Integer)msg.obj).intValue();
	    			setNavigationPanes(watchlistCount);
	    			break;
	    		case HIDE_CONTROLS:
	    			// Normalises arg1 so that any value other than 0 or 1 is treated as mode 2.
	    			reallyHideSuggestionsTextAndButton(msg.arg1 == 0 ? 0: (1 == msg.arg1) ? 1 : 2);
	    			break;
	    		default:
				break;
	    	}
	    }
	};
	
	/**
	 * Rebuilds the tab labels in the order Favorites, Suggestions, Search and passes selectedTab
	 * along with them. A count of 3 gives "(3) Favorites", and 0 gives plain "Favorites".
	 */
	private void setNavigationPanes(int numWatchlistItems) {
		if (mFinderNavigation != null) {
			String favoritesString = "Favorites";
			if(numWatchlistItems != 0) {
				favoritesString = "(" + numWatchlistItems + ") Favorites";
			}
	    	List<String> remoteNavigationList = new ArrayList<String>();
	    	remoteNavigationList.add(favoritesString);
	    	remoteNavigationList.add("Suggestions");
	    	remoteNavigationList.add("Search");
	    	 mFinderNavigation.resetNavigation(false, remoteNavigationList, selectedTab);
		}
	}
	
	/**
	 * Counts programs plus series from a fresh favorites request, so 4 programs and 2 series give
	 * 6. It posts the count so the labels are rebuilt on the handler's thread.
	 */
	public void setWatchlistCount(){
        TalraLinClient subscriptionService = TalraLinClient.getInstance();
        subscriptionService.getWatchlistItems(new TalraLinClient.DefaultApiCallback<Subscriptions>() {
	
	        @Override
	        public void onCompleted(Subscriptions result) {
	            Message msg = new Message();
	            int numWatchlistItems = 0;
	            if (result.Programs != null) {
	            	numWatchlistItems = result.Programs.size();
	            }
	            if (result.Series != null) {
	            	numWatchlistItems+=result.Series.size();
	            }
	            
	            msg.obj = new Integer(numWatchlistItems);
	            msg.what = UPDATE_NAVIGATION_PANES;
	            refreshHandler.sendMessage(msg);
	        }
	    });
    }
    
	/**
	 * The keyboard's search action searches even on empty text, while an IME_NULL Enter key
	 * searches only when text is present. Every action returns true, so all are consumed.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		Logger.Log.v(LOG_TAG, "onEditorAction");
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			UIUtils.setLoadingDialog(this, "Loading...");
			performSearch(searchText.getText().toString());
			ViewHelpers.hideKey(this);
		} else if (actionId == EditorInfo.IME_NULL && event != null) {

	        int keyCode = event.getKeyCode();
	        if (KeyEvent.KEYCODE_ENTER == keyCode) {
	            if (searchText.length() != 0) {
	    			UIUtils.setLoadingDialog(this, "Loading...");
	    			performSearch(searchText.getText().toString());
	    			ViewHelpers.hideKey(this);
	            }

	        }
	    }
		return true;
	}
	
	/**
	 * Sends the query with two fixed numeric arguments. The reply is stored and redrawn only
	 * through the handler, which shows it only while Search is the selected tab.
	 */
	public void performSearch(String searchText) {	
		TalraLinClient.getInstance().search(searchText, 15, 10).
        beginExecute(new TalraLinClient.DefaultApiCallback<SearchResult>() {
          public void onCompleted(SearchResult result) {
		  	Logger.Log.v(LOG_TAG,"Search Result %s", result);
		  	UIUtils.dismissLoadingDialog();
		  	// With neither programs nor series the stored results are emptied, and a redraw is
		  	// posted either way.
		  	if(result.getPrograms() == null && result.getSeries() == null){
		      	_searchResults = new SearchResult();
		  	} else {
		  		_searchResults = result;
		  	}
		  	refreshHandler.sendEmptyMessage(SWITCH_TO_SEARCH);
          }

          // A failed search closes the loading dialog too, and the list keeps its contents.
          public void onException(Exception ex) {
              Logger.Log.logException(LOG_TAG, ex);
              UIUtils.dismissLoadingDialog();
          }

          public void onApiException(ApiException ex) {
              onException(ex);
          }
      });
	}
  
}
