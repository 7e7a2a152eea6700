package com.talralin.android.mobile.ui.socialnetwork.modal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.utility.ViewHelpers;

/**
 * <p>Element commun a toutes les gestion de modal
 */
abstract class  Modal extends Activity {
	
	static final String LOG_TAG = Modal.class.getName();
	
	/** The Application Object*/
	protected static TalraLinApplication mAppObj;
	/** The Application Context*/
	protected static Context mContext;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {	    			
	        super.onCreate(savedInstanceState);	        
	        // requestWindowFeature must run before setContentView, so subclasses call
	        // super.onCreate first.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        ViewHelpers.preferredOrientation(this);	        
	    }
    
	    /**
	     * Both fields are static, so the most recent modal to call this sets the context for every
	     * caller.
	     */
	    public static void setContext(Context context) {
		        // The application context must be a TalraLinApplication, or the cast throws.
		        mAppObj = (TalraLinApplication) context.getApplicationContext();
		        mContext = context;
	    }	
		/**
		 * retourne la valeur pour l'affichage de modal de recommandation Netflix
		 */
	    public static boolean displayNetflix(int id){
	    	// Before setContext has run, the Netflix modal is shown by default.
	    	if (mContext == null)                                
	    		return true;	  	        
		        String key = getKey(id);	
		        SharedPreferences settings = mContext.getSharedPreferences("btvnetflix", Context.MODE_PRIVATE);
		        // The stored flag means hide: the modal shows only when the flag is absent or
		        // false.
		        if (settings.contains(key))
		        	return (settings.getBoolean(key, false)) ? false : true;		         
		        return true;
	    }
		/**
		 * Methode de selection de la chaine de caractere pour le preference group
		 * @param id le id de la preference
		 * @return la chaine de caractere
		 */
	 	protected static String getKey(int id){
	        return String.format("hide-modal-netflix", id);
	 	}  
}
