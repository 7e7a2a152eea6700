/*
 * Decides whether a numbered modal should appear by reading a per-id hide flag from the private
 * "btvmodal" preferences, through a static context shared by all subclasses. Subclass activities
 * open without a title bar.
 */
package com.talralin.android.gtv.ui.modal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

abstract class Modal extends Activity
{
	protected  static Context mContext;
	static final String LOG_TAG = Modal.class.getName();

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    }
	
	public static void setContext(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Returns true when no context has been set or no flag is stored for the id; only a stored
	 * true suppresses the modal.
	 */
	public static boolean displayModal(int id)
	{
		boolean doDisplay = true;
		if(mContext != null)
		{
			String key = getKey(id);
			SharedPreferences settings = mContext.getSharedPreferences("btvmodal", Context.MODE_PRIVATE);
			if(settings.contains(key))
			{
				boolean hideModal = settings.getBoolean(key, true);
				if(hideModal)
					doDisplay = false;
				else
					doDisplay = true;
			}
		}
		return doDisplay;
	}
	
	protected static String getKey(int id)
	{
		return String.format("hide-modal-%d",id);
	}
	
	
}
