/*
 * Screen helpers plus displayUi, which reads the activity's screen size class and its orientation.
 * displayUi only logs which size branch matched and returns false in every case.
 */
package com.talralin.remote;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.view.Display;

public class RemoteControlManager {
	 public static final int ScreenOrientationPortrait = 0;
	 public static final int ScreenOrientationLandscape = 1;
	 protected int placementId;
	 protected FragmentManager fragmentManager;
	 protected RemoteManagerListener remoteManager;
	 private static final String LOG_TAG = RemoteControlManager.class.getName();
   /**
    * True when screenLayout shares any bit with the given size constant.
    */
   private static boolean isScreen(int screenLayout, int size) {
      return (screenLayout & size) != 0;
   }

   public static int screenOrientation(Activity caller) {
      Display display = caller.getWindowManager().getDefaultDisplay(); 
      int height = display.getHeight();
      int width = display.getWidth(); 
      // Width divided by height as a float. Below 1.0 means portrait, so a screen 720 wide and
      // 1280 high gives 0.5625 and portrait, while a square screen counts as landscape.
      double aspectRatio = (float)width / height;
      return 1.0 > aspectRatio ? ScreenOrientationPortrait : ScreenOrientationLandscape;
 }
 /**
  * A large screen in portrait is matched first, then extra-large, then normal; each branch only
  * logs.
  */
 public boolean displayUi(Activity parentActivity)
 {
	   final Resources resources = parentActivity.getResources();	    
	    int screenLayout = resources.getConfiguration().screenLayout;
	    if (isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_LARGE) &&  screenOrientation(parentActivity) == ScreenOrientationPortrait) {
	          Logger.Log.v(LOG_TAG, "Screen Size Large");
	       } else if (isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_XLARGE)|| 
	          (isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_LARGE) && screenOrientation(parentActivity) == ScreenOrientationPortrait)) {
	          Logger.Log.v(LOG_TAG, "Screen Size extra Large");
	       } else if(isScreen(screenLayout, Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
	          Logger.Log.v(LOG_TAG, "Screen Size Normal");
	       }
	    return false;
 }
   
}
