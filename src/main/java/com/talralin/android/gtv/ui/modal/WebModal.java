/*
 * Shows a web page chosen by the intent's "ID" extra, under a checkbox and a confirmation button
 * whose colors follow focus. onCreate wires the views first, then showWebView loads the page for
 * the id. For ids 1 to 5 it relabels the button "Close"; for id 0 it stores the hide flag that
 * displayModal reads and lets the checkbox rewrite that flag. Links open inside the same WebView.
 */
package com.talralin.android.gtv.ui.modal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talralin.android.gtv.R;
import com.talralin.android.gtv.ui.xlarge.Dashboard;
import com.talralin.android.logging.Logger;

public class WebModal extends Modal 
{
	private WebView mWeb;
	
	static final String LOG_TAG = WebModal.class.getName();
	private int mHTMLSize = 0;
	private Button confirmationButton;
	private CheckBox showOption;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gtv_webmodal);
		 // The launching intent must carry extras holding an int "ID"; ids outside 0 to 5 load no
		 // page and leave the button text unchanged.
		 final int id  = getIntent().getExtras().getInt("ID");
		 showOption = (CheckBox)findViewById(R.id.check_button);
		 // The final copy lets the anonymous listener reach the checkbox; focus swaps its text and
		 // background between the selected and unselected resources.
		 final CheckBox cb = showOption;
		 showOption.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					cb.setTextColor(getResources().getColor(R.color.gtv_selected_text_color));
					cb.setBackgroundColor(getResources().getColor(R.color.gtv_grid_selected_bg));
				}
				else
				{
					cb.setTextColor(getResources().getColor(R.color.gtv_unselected_text_color));
					cb.setBackgroundResource(R.drawable.gtv_grid_background);
				}
			}
		});
		 confirmationButton = (Button)findViewById(R.id.next_button);
		final Button b = confirmationButton;
		 confirmationButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
					{
						b.setTextColor(getResources().getColor(R.color.gtv_selected_text_color));
						b.setBackgroundColor(getResources().getColor(R.color.gtv_grid_selected_bg));
					}
					else
					{
						b.setTextColor(getResources().getColor(R.color.gtv_unselected_text_color));
						b.setBackgroundResource(R.drawable.gtv_grid_background);
					}
				}
			});
		 if(confirmationButton != null)
		 {
			confirmationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A label equal to "next", ignoring case, finishes and opens Dashboard; the
					// "Close" label set for ids 1 to 5 only finishes.
					if(confirmationButton.getText().toString().equalsIgnoreCase("next"))
					{
						finish();
						startActivity(new Intent(WebModal.this,Dashboard.class));
					}
					else
					{
						finish();
					}
						
				}
			});
		 
			 confirmationButton.requestFocus();
		}
		showWebView(id);
		
	}
	
	
	
	public void showWebView(final int id)
	{
		try
		{
			switch (id) 
			{
				case 0:
					webShow("http://www.showsite.example/redirect.aspx?id=100000036");
					// Showing modal 0 stores true at once, so displayModal(0) returns false on
					// later calls unless the box below is unchecked, which stores false.
					String key = getKey(id);
					// If Modal.setContext was never called, this throws; the exception is logged
					// and no checkbox listener is attached.
					SharedPreferences settings = mContext.getSharedPreferences("btvmodal", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(key, true);
					editor.commit();
					showOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							String key = getKey(id);
							SharedPreferences settings = mContext.getSharedPreferences("btvmodal", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							if(isChecked)
								editor.putBoolean(key, true);
							else
								editor.putBoolean(key, false);
							editor.commit();
						}
					});
					break;
				case 1:
					showCloseUI();
					webShow("http://www.showsite.example/redirect.aspx?btvredirectid=100000010");
					break;
				case 2:
					showCloseUI();
					webShow("http://www.showsite.example/redirect.aspx?btvredirectid=100000011");
					break;
				case 3:
					webShow("http://www.showsite.example/redirect.aspx?btvredirectid=100000012");
					showCloseUI();
					break;
				case 4:
					webShow("http://www.showsite.example/redirect.aspx?btvredirectid=100000027");
					showCloseUI();
					break;
				case 5:
					webShow("http://www.showsite.example/redirect.aspx?btvredirectid=100000028");
					showCloseUI();
					break;
			}
		}
		catch(Exception e)
		{
			// A failure in any case is only logged, and the activity stays open with whatever was
			// set before it.
			Logger.Log.logException(LOG_TAG, e);
		}
			
	}
	
	private void showCloseUI()
	{
		confirmationButton.setText("Close");
	}
	
	public void webShow(String mPage) {
		
		
		try
		{
			
	        
	        // The view is looked up again on every call, and JavaScript is enabled before loading,
	        // so scripts on the requested page run.
	        mWeb = (WebView) findViewById(R.id.web_engine);
	        mWeb.getSettings().setJavaScriptEnabled(true);
	        
	        mWeb.setWebViewClient(new MyWebViewClient());
	        if (mPage != null)
	            mWeb.loadUrl(mPage);
	        // Below Android 4.2 (API 17) any page could use the bridge object to run code.
	        if (Build.VERSION.SDK_INT >= 17)
	            mWeb.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");
	        
		}
		catch(Exception e)
		{
			Logger.Log.logException(LOG_TAG, e);
		}
     
    }
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back finishes the activity, and the event still goes on to the default handler.
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	         finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	class JavaScriptInterface {
        @SuppressWarnings("unused")
        public void showHTML(String html) {
        	// The size is reset on every call, so a null html leaves it 0 rather than the previous
        	// length; pages reach this method under the name HTMLOUT.
        	mHTMLSize=0;
            if (html != null) {
                mHTMLSize = html.length();
                Logger.Log.d(LOG_TAG, "HTML content is: "
                        + html + "\nSize:" + mHTMLSize + " bytes");
            }
        }
    }
	
	private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every followed link loads in this same WebView, and returning true tells the
            // framework that the load was handled here.
            view.loadUrl(url);
            return true;
        }
    }
}
