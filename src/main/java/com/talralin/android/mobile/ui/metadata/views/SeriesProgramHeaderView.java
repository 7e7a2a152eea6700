/*
 * Builds a clickable header cell for a LinearLayout parent. It inflates the header layout into
 * itself, shows the two strings in its primary and secondary text views, and sets layout params of
 * 120 dp wide, full parent height, centered vertically.
 */
package com.talralin.android.mobile.ui.metadata.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.mobile.R;

class SeriesProgramHeaderView extends RelativeLayout
{
	public SeriesProgramHeaderView(Context context, String primaryInformation, String secondaryInformation)
	{
		super(context);
		
		setClickable(true);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.metadata_program_header_view, this, true);   
	    
		// These padding values are raw pixels, not dp, so they do not scale with screen density.
		setPadding(10, 0, 10, 0);
		
	    TextView primaryTextView = (TextView)findViewById(R.id.primaryTextView);
	    primaryTextView.setText(primaryInformation);
	    TextView secondaryTextView = (TextView)findViewById(R.id.secondaryTextView);
	    secondaryTextView.setText(secondaryInformation);
	    
	    // Converts 120 dp to pixels for the current density. Example: at density 2.0 the width is
	    // 240 px.
	    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
	    
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL;
	    setLayoutParams(params);
	}
}
