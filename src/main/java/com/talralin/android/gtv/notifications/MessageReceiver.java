/*
 * Turns a reminder intent carrying seriesId and/or programId extras into an activity launch.
 * Inside the app it opens MetaDataActivity for the program, or for the series if no program is
 * given. Outside the app it opens Main with both ids.
 */
package com.talralin.android.gtv.notifications;

import android.content.Context;
import android.content.Intent;

import com.talralin.android.gtv.Main;
import com.talralin.android.gtv.ui.xlarge.MetaDataActivity;
import com.talralin.android.logging.Logger;

public class MessageReceiver {

    private static String LOG_TAG = MessageReceiver.class.getName();

    public static void ReceiveMessage(Context context, Intent intent, boolean inApp)
    {
        // -1 marks an absent extra, and when both are -1 nothing is launched.
        long seriesId = intent.getLongExtra("seriesId", -1);
        long programId = intent.getLongExtra("programId", -1);

        Logger.Log.v(LOG_TAG, "ReceiveMessage seriesId=%d, programId=%d", seriesId, programId);

        if(-1 != seriesId || -1 != programId)
        {
            Intent reminderIntent = null;
            if(inApp)
            {
                // programId wins: with programId 42 and seriesId 7 in the app, MetaDataActivity
                // gets only programId 42.
                if(-1 != programId)
                {
                    reminderIntent = new Intent(context, MetaDataActivity.class);
                    reminderIntent.putExtra("programId", programId);
                }
                else if(-1 != seriesId)
                {
                    reminderIntent = new Intent(context, MetaDataActivity.class);
                    reminderIntent.putExtra("seriesId", seriesId);
                }
            }
            else
            {
                // Both extras are forwarded as they are, so an absent one arrives at Main as -1.
                reminderIntent = new Intent(context, Main.class);
                reminderIntent.putExtra("seriesId", seriesId);
                reminderIntent.putExtra("programId", programId);
            }

            if(null != reminderIntent)
            {
                // Android requires NEW_TASK when an activity is started from a context that is not
                // an activity.
                reminderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(reminderIntent);
            }
        }
    }
}
