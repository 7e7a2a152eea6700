/*
 * Opens MetaDataActivity for one program, passing the series id, program id and air time as long
 * extras.
 */
package com.talralin.android.gtv.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talralin.android.gtv.ui.xlarge.MetaDataActivity;

public abstract class ViewHelpers {
	
	/**
	 * Java picks this overload for Activity arguments at compile time, and its body matches the
	 * Context one.
	 */
	public static void showMetaData(Activity context, long programId, long seriesId, long airTime) {
		Intent intent = new Intent(context, MetaDataActivity.class);
		// The extras are keyed by plain strings, so any reader must use these exact names.
		intent.putExtra("seriesId", seriesId);
		intent.putExtra("programId", programId);
		intent.putExtra("airTime", airTime);
		context.startActivity(intent);
	}
	
	public static void showMetaData(Context context, long programId, long seriesId, long airTime) {
		Intent intent = new Intent(context, MetaDataActivity.class);
		intent.putExtra("seriesId", seriesId);
		intent.putExtra("programId", programId);
		intent.putExtra("airTime", airTime);
		context.startActivity(intent);
	}
}
