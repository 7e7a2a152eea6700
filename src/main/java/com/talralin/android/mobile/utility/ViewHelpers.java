/*
 * Static helpers shared by the app's activities: they start detail, provider, main and loading
 * screens with intents, pick and cache a screen orientation, and measure the visible window once.
 * They also store a login modal flag in shared preferences, convert sizes between units and hold
 * process-wide UI flags. preferredOrientation must run first: it sets preferredOrientationSet and
 * then calls setWindowRect, which reads the cached orientation to decide width and height.
 * getPreferredOrientation and getWindowRect therefore return real values only after that call. All
 * state lives in static fields, so a value set by one activity is seen by every later one in the
 * process.
 */
package com.talralin.android.mobile.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.apsalar.sdk.Apsalar;
import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.mobile.lineup.ProviderZipCodeActivity;
import com.talralin.android.mobile.ui.metadata.ProgramViewActivity;
import com.talralin.android.mobile.ui.metadata.SeriesViewActivity;
import com.talralin.android.mobile.ui.MainViewActivity;
import com.talralin.android.mobile.ui.modal.LoadModal;
import com.talralin.remote.Logger;

public abstract class ViewHelpers {

    /**
     * Landscape orientation.
     */
    public static final int ScreenOrientationLandscape = 0;
    /**
     * Portrait orientation.
     */
    public static final int ScreenOrientationPortrait = 1;
    /**
     * Diagonal in inches at or below which a large layout still gets portrait; compared against
     * getScreenInch.
     */
    public static final double phoneSize=6.5;
    public static final double kindleFireSize=7;
    protected static final String LOG_TAG = ViewHelpers.class.getName();
    /**
     * Cached result of the first preferredOrientation call; later calls reuse it instead of
     * measuring again.
     */
    protected static int preferredActivityOrientation;
    protected static boolean preferredOrientationSet = false;

    /**
     * One shared PopupWindow set through setPopUp; storing a new one only replaces the reference
     * and does not dismiss the old window.
     */
    public static PopupWindow popUp;

    /**
     * statusBarHeight and titleBarHeight stay 0 until their setters run.
     */
    public static int statusBarHeight;
    /**
     * Set to "Recommandable" or "Other" by showMetaDataView, depending on which branch handled the
     * object, and read back through getRecommandable.
     */
    private static String recommandable;
    /**
     * Holds the reason text of the last recommended program opened; recommended series leave the
     * previous value in place.
     */
    private static String recommendReason;
    public static boolean blackFlag;
    public static boolean programBlack = false;
    /**
     * airingclick starts true while blackFlag and programBlack start false; all three are read and
     * written only through the plain accessors at the end of the class.
     */
    private static boolean airingclick = true;

    public static int titleBarHeight;

    /**
     * setWindowRect computes this only while it is null, so it keeps the first measured size.
     */
    public static Rect windowRect = null;

    public static void showMetaDataView(Activity context, long programId, long seriesId)
    {
            // -1 means no id; programId wins when both are given, and nothing starts when both are
            // -1.
            if (-1 != programId)
            {
            	Intent intent = new Intent(context, ProgramViewActivity.class);
                intent.putExtra("programId", programId);
                context.startActivity(intent);
            }
            else if (-1 != seriesId)
            {
                Intent intent = new Intent(context, SeriesViewActivity.class);
                intent.putExtra("seriesId", seriesId);
                context.startActivity(intent);               
            }
    }

    public static void showMetaDataView(Activity context, Object type)
    {
    	if(type != null){
	        // A null argument starts nothing; otherwise the type checks below decide which detail
	        // screen opens and which extras it gets.
	        if(type instanceof Recommendable){
	
	            Intent intent = null; 
	            Recommendable recommandable = (Recommendable) type;
	            if (recommandable != null)
	            {
	                // TypeId is matched against UnityTypes values: Series opens the series screen,
	                // and Program opens the program screen with onNow set and stores the reason
	                // message. Any other type id starts nothing but still records "Recommandable".
	                int unityTypeId = recommandable.TypeId;
	                long nativeId = recommandable.NativeId;
	                setRecommandable("Recommandable");
	                if (unityTypeId == UnityTypes.Series.getValue())
	                {
	                	   intent = new Intent(context, SeriesViewActivity.class);
	                	   intent.putExtra("seriesId", nativeId);
	                }
	                else if (unityTypeId == UnityTypes.Program.getValue())
	                {
	                	  intent = new Intent(context, ProgramViewActivity.class);
	                      intent.putExtra("programId", nativeId);
	                      intent.putExtra("onNow", true);
	                      setRecommendReason(recommandable.Reason.Message);
	                }
	            }
	            if (intent != null)
	            {
	                context.startActivity(intent);
	            }
	        }if(type instanceof Program){
	        	setRecommandable("Other");
	        	Program program = (Program) type;
	        	Intent intent = new Intent(context, ProgramViewActivity.class);
	    		// Program, Airing and Series objects all pass ShowTrash true and mark the origin
	    		// as "Other".
	    		intent.putExtra("ShowTrash", true);
	        	intent.putExtra("programId", program.Id);
	        	context.startActivity(intent);
	        }else if(type instanceof Airing){
	        	setRecommandable("Other");
	        	Airing airing = (Airing) type;
	        	// Airings open the program screen for their ProgramId and also pass AirTime,
	        	// unlike the Program branch.
	        	long pid = airing.ProgramId;
	        	Intent intent = new Intent(context, ProgramViewActivity.class);
	    		intent.putExtra("ShowTrash", true);
	        	intent.putExtra("programId", pid);
	        	intent.putExtra("airTime", airing.AirTime);
	        	context.startActivity(intent);
	        }else if(type instanceof Series){
	        	Series series = (Series) type;
	        	setRecommandable("Other");
	        	Intent intent = new Intent(context, SeriesViewActivity.class);
	    		intent.putExtra("ShowTrash", true);
	        	intent.putExtra("seriesId", series.Id);
	        	context.startActivity(intent);
	        }
    	}
    }

    public static String getRecommendReason() {
        return recommendReason;
    }

    public static void setRecommendReason(String recommendReason) {
        ViewHelpers.recommendReason = recommendReason;
    }
    
    public static String getRecommandable() {
		return recommandable;
	}

	public static void setRecommandable(String recommandable) {
		ViewHelpers.recommandable = recommandable;
	}
    public static void startSurvay(Activity context){    	
		Apsalar.startSession(context, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");
	}
    
    public static void showProviderView(Activity context){
    	Intent intent = new Intent(context, ProviderZipCodeActivity.class);
		// fromSettings is false here; the caller gets result code 101010101 and is finished after
		// the provider screen starts.
		intent.putExtra("fromSettings", false);
	    context.setResult(101010101);
		context.startActivity(intent);
		context.finish();
    }
    public static void backPressView(Activity mContext){
    	// Sends a synthetic back key-down straight to the activity's onKeyDown, without a matching
    	// key-up.
    	mContext.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    public static void onBackPressed(Activity context){
    	// Starts the home screen in a new task instead of finishing the caller, so the app moves
    	// to the background but stays alive.
    	Intent setIntent = new Intent(Intent.ACTION_MAIN);
    	setIntent.addCategory(Intent.CATEGORY_HOME);
    	setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(setIntent);
    }
    public static int displayModal(Activity context){
    	// Reads the value LoadLogin writes to the same preferences file and key; returns 0 when
    	// the key was never written.
    	SharedPreferences settings = context.getSharedPreferences("btvloginmodal", Context.MODE_PRIVATE);
    	int doDisplay = 0;
    	if (settings.contains("key"))
        {
    		doDisplay = settings.getInt("key", 0);
        }
    	return doDisplay;
    }
    /**
     * @param screenLayout
     * @param mask
     * @return true if mask contained in screenLayout
     */
    public static boolean isScreen(int screenLayout, int mask) {
        // True when any bit of mask is set in screenLayout: 0x12 & 0x02 gives 0x02, so true, while
        // 0x12 & 0x04 gives 0, so false.
        return ((screenLayout & mask) != 0);
    }

    /**
     * Launch Main Activity
     *
     * @param caller
     */
    public static void launchMainActivity(Activity caller) {
        Logger.Log.v(LOG_TAG, "Start Activity");
        // The caller is finished after starting MainViewActivity, so back does not return to it.
        caller.startActivity(new Intent(caller, MainViewActivity.class));
        caller.finish();
    }

    /**
     * Launch Loading Activity
     *
     * @param caller
     */
    public static void launchLoadingActivity(Activity caller) {
        Logger.Log.v(LOG_TAG, "Start Activity");
        caller.startActivity(new Intent(caller, LoadModal.class));
        // Same result code as showProviderView, set before finishing so the activity that started
        // the caller receives it.
        caller.setResult(101010101);
        caller.finish();
    }

    /**
     * Get preferred screen orientation without resetting it.
     * Must be called after preferredOrientation has been called once by some activity.
     *
     * @return Currently set preferred orientation.
     */
    public static int getPreferredOrientation() {
        // Falls back to 0 with an error log when preferredOrientation has not run yet; 0 is also
        // the value of ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so callers cannot tell the two
        // apart.
        int orientation = 0;
        Logger.Log.v(LOG_TAG, "getPreferredOrientation");
        if (preferredOrientationSet) {
            orientation = preferredActivityOrientation;
        } else {
            Logger.Log.e(LOG_TAG, "getPreferredOrientation: preferred orientation not set yet");
        }

        return orientation;
    }

    /**
     * Sets activity orientation for class type.
     * 1. Caches orientation for subsequent screen rotations without readjusting orientation.
     * 2. Otherwise calculates the best orientation from the screen size.
     * @param caller
     * @return the preferred orientation
     */
    public static int preferredOrientation(Activity caller) {
        Logger.Log.v(LOG_TAG, "Screen Capture " + caller.getLocalClassName());

        // Once set, the cached value is applied to each new caller without reading the
        // configuration again.
        if (preferredOrientationSet) {
            Logger.Log.v(LOG_TAG, "Setting to cached orientation %d", preferredActivityOrientation);
            caller.setRequestedOrientation(preferredActivityOrientation);
        } else {

            int screenLayout = caller.getResources().getConfiguration().screenLayout;
            DisplayMetrics metrics = new DisplayMetrics();

            if ((isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_LARGE)
                    || isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_XLARGE))) {

                Logger.Log.v(LOG_TAG, "Screen Size Large");
                // Metrics are filled only in this branch, which is enough: only this branch can
                // choose landscape, the one case that reads them below.
                caller.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Example: a 1600x2560 screen at 320 dpi measures sqrt(5² + 8²) ≈ 9.43 inches,
                // above 6.5, so landscape is chosen here before the dp check.
                if (getScreenInch(caller) <= phoneSize ) {
                    // prefer portrait
                    preferredActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    caller.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    // prefer landscape.
                    preferredActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    caller.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                }

            } else if (isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
                Logger.Log.v(LOG_TAG, "Screen Size Normal");
                // Stores plain portrait while requesting sensor portrait, so later cached calls
                // request plain portrait.
                preferredActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                caller.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_SMALL)) {
                Logger.Log.v(LOG_TAG, "Screen Size Small");
                preferredActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                caller.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                Logger.Log.v(LOG_TAG, "Unknown screen size");
                preferredActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                caller.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == preferredActivityOrientation) {
                // Pixels are converted to dp. Continuing the example at density 2, the screen is
                // 800 x 1280 dp: width < height, 800 >= 550 and 1280 >= 900, so landscape stays. A
                // 960 x 540 dp screen fails both tests (540 < 550) and falls back to portrait.
                float dpHeight = metrics.heightPixels / metrics.density;
                float dpWidth = metrics.widthPixels / metrics.density;

                // stay in landscape only if the screen is at least 550 x 900 dp
                // in either orientation, otherwise fall back to portrait
                if (dpWidth < dpHeight && dpWidth >= 550 && dpHeight >= 900) {

                } else if (dpWidth >= dpHeight && dpHeight >= 550 && dpWidth >= 900) {

                } else {
                    preferredActivityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    caller.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            // Set before setWindowRect, so its call to getPreferredOrientation sees the value just
            // chosen.
            preferredOrientationSet = true;
            
            setWindowRect(caller);
        }

        return preferredActivityOrientation;
    }

    /*
     * helper method to get device screen inches
     */
    public static double getScreenInch(Activity caller) {
        DisplayMetrics dm = new DisplayMetrics();
        caller.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width and height in inches come from pixels over the per-axis dpi, then the diagonal
        // from Pythagoras: 1080x1920 at 480 dpi gives 2.25 and 4 inches, and sqrt(5.0625 + 16) ≈
        // 4.59.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        com.talralin.android.logging.Logger.Log.d("debug", "Screen inches : " + screenInches);
        return screenInches;
    }

    /**
     * Set viewSize based on screen density
     *
     * @param size
     * @return size in pixels
     */
    public static int viewSize(Activity caller, int size) {
        // Treats size as sp, so the result scales with the user's font size setting as well as
        // density; the cast drops the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, caller.getResources().getDisplayMetrics());
    }
    
    public static int getPX(Activity caller, int size) {
        // Treats size as dp: 16 at density 1.5 gives 24 px; fractions are dropped.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, caller.getResources().getDisplayMetrics());
    }
    
    public static int getDP(Activity caller, int size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, caller.getResources().getDisplayMetrics());
    }

    /**
     * hide the keypad
     *
     * @param caller
     */
    public static void hideKey(Activity caller) {
        InputMethodManager inputManager = (InputMethodManager) caller.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = caller.getCurrentFocus();
        // No focused view means no window token to pass, so nothing is hidden.
        if (focus == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * store the login modal setting in a preference file
     *
     * @param caller
     * @param value value to store
     */
    public static void LoadLogin(Activity caller, int value) {
        SharedPreferences settings = caller.getSharedPreferences("btvloginmodal", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("key", value);
        // commit writes synchronously, so displayModal sees the new value as soon as this returns.
        editor.commit();
    }

    /**
     * setter method to set status bar height
     *
     * @param statusBarHt
     */
    public static void setStatusBarHeight(int statusBarHt) {
        com.talralin.android.logging.Logger.Log.d(LOG_TAG, "Status Bar Height" + statusBarHt);
        statusBarHeight = statusBarHt;
    }

    /**
     * setter method to set title bar height
     *
     * @param titleBarHt
     */
    public static void setTitleBarHeight(int titleBarHt) {
        com.talralin.android.logging.Logger.Log.d(LOG_TAG, "Title Bar Height" + titleBarHt);
        titleBarHeight = titleBarHt;
    }

    /**
     * getter method to get status bar height
     *
     * @return status bar height
     */
    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * getter method to get title bar height
     *
     * @return title bar height
     */
    public static int getTitleBarHeight() {
        return titleBarHeight;
    }

    /**
     * getter method to get popUp Window
     *
     * @return
     */
    public static PopupWindow getPopUp() {
        return popUp;
    }

    /**
     * setter method to set popUp Window
     *
     * @param popup
     */
    public static void setPopUp(PopupWindow popup) {
        com.talralin.android.logging.Logger.Log.d(LOG_TAG, "Screen PopUP Window", "");
        popUp = popup;
    }
    
    /**
     * Gets the screen rectangle not including status and title bar. Stores the rectangle for subsequent method calls.
     * 
     * @param caller
     */
    public static void setWindowRect (Activity caller){
    	// Computed only while windowRect is null, so the stored size comes from the first activity
    	// that reaches this, even after later rotations.
    	if(null == windowRect){
	    	Rect visibleRect = new Rect();
	    	Rect returnWindow = new Rect();
	    	
	    	Window win = caller.getWindow();
	    	win.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
	    	int sheight = 0;
	    	int swidth = 0;
	    	
	    	
	    	// Width and height are swapped as needed, judged by bottom against right, so landscape
	    	// gets the long side as width and portrait gets it as height. A frame from (0,48) to
	    	// (1080,1920) yields 1872 wide by 1080 high in landscape and 1080 by 1872 in portrait.
	    	if(getPreferredOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
	    		if(visibleRect.bottom > 	visibleRect.right){
		            swidth = visibleRect.bottom - visibleRect.top;
		            sheight = visibleRect.right - visibleRect.left;
		    	} else {
		            sheight = visibleRect.bottom - visibleRect.top;
		            swidth = visibleRect.right - visibleRect.left;
	    		}	
	    	} else {
	    		if(visibleRect.bottom > 	visibleRect.right){
		            sheight = visibleRect.bottom - visibleRect.top;
		            swidth = visibleRect.right - visibleRect.left;
		    	} else {
		            swidth = visibleRect.bottom - visibleRect.top;
		            sheight = visibleRect.right - visibleRect.left;
	    		}	    		
	    	}
	    	// The result is anchored at (0,0), keeping only the size and not the frame's position
	    	// on screen.
	    	returnWindow.left = 0;
	    	returnWindow.right = swidth;
	    	returnWindow.top = 0;
	    	returnWindow.bottom = sheight;
	    	windowRect = returnWindow;
    	}
    }
    
    public static Rect getWindowRect (){
        Logger.Log.v(LOG_TAG, "getWindowRect");
    	Rect windowRect;
        // Returns null with an error log when setWindowRect has not yet run, so callers must
        // handle null.
        if (null != ViewHelpers.windowRect ) {
           windowRect = ViewHelpers.windowRect;
        } else {
            Logger.Log.e(LOG_TAG, "getWindowRect: window rect not set yet");
            windowRect = null;
        }

        return windowRect;
    }

	public static boolean isBlackFlag() {
		return blackFlag;
	}

	public static void setBlackFlag(boolean blackFlag) {
		ViewHelpers.blackFlag = blackFlag;
	}

	public static boolean isProgramBlack() {
		return programBlack;
	}

	public static void setProgramBlack(boolean programBlack) {
		ViewHelpers.programBlack = programBlack;
	}

	public static boolean isAiringclick() {
		return airingclick;
	}

	public static void setAiringclick(boolean airingclick) {
		ViewHelpers.airingclick = airingclick;
	}
	
    
}
