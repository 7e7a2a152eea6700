package com.talralin.android.mobile.notifications;

import android.content.Context;
import android.content.Intent;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.Main;
import com.talralin.android.mobile.utility.ViewHelpers;

public class MessageReceiver {

	private static String LOG_TAG = MessageReceiver.class.getName();

	public static void ReceiveMessage(Context context, Intent intent, boolean launchInTask) {

		// -1 marks an id that was not sent.
		long seriesId = intent.getLongExtra("seriesId", -1);
		long programId = intent.getLongExtra("programId", -1);

		Logger.Log.v(LOG_TAG, "ReceiveMessage seriesId=%d, programId=%d",
				seriesId,
				programId);


		// Nothing to open when neither id was supplied.
		if (-1 == seriesId && -1 == programId)
		{
			return;
		}
		
		Intent i = null;
		
		if (launchInTask) // we are in a task. Only this part of the activity need be created.
		{
			// A program id wins over a series id when both are present.
			if (-1 != programId)
			{
				i = new Intent().setClassName(context, ViewHelpers.PROGRAM_VIEW_ACTIVITY); 
				i.putExtra("programId", programId); 
			}
			else if (-1 != seriesId)
			{
				i = new Intent().setClassName(context, ViewHelpers.SERIES_VIEW_ACTIVITY);
				i.putExtra("seriesId", seriesId);
			}

		} 
		else
		{
				// The whole activity must be created and the tabs shown.
				i = new Intent(context, Main.class); 
				// Main gets both ids, including any -1.
				i.putExtra("seriesId", seriesId); 
				i.putExtra("programId", programId); 
		}
		
		if (null == i)
		{
			return;
		}
				
		// NEW_TASK is required because the context may not be an Activity, and Android rejects
		// starting an activity from such a context without it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i); 
		
	}
	
}
