/*
 * Shows an invite dialog that names the selected friends and carries a prefilled message about a
 * show. Construction stores the listener, show name and friend text, then shows the dialog.
 * onCreate fills the text views, sizes the window on large screens and wires the invite and cancel
 * buttons. Invite ends in the listener's onComplete and cancel in its onCancel, and each one
 * dismisses the dialog.
 */
package com.talralin.android.mobile.ui.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.utility.ViewHelpers;

/**
 * This class, FacebookInvite, shows a dialog for inviting the selected friends to a show.
 *   A call-back function depending on invite or cancel is given, so that immediate actions can be implemented.
 */
public class FacebookInvite extends DialogDashboard {

  private TextView message;
  private TextView friendsNames;
  private TextView toTxt;
  private TextView messageTxt;
  private Button invite;
  private Button cancel;
  private String Name;
  private String selectedIds;
  private DialogListener mListener;

  private final static String LOG_TAG = FacebookInvite.class.getName();

  /**
   * Fields are set before startDialogAuth because that call ends in show(), whose onCreate reads
   * Name, selectedIds and mListener.
   */
  public FacebookInvite (Context context, DialogListener listener, String Name, String selectedIds){
    super(context);
    mListener = listener;
    this.Name = Name;
    this.selectedIds = selectedIds;


    startDialogAuth();
  }

  @Override
  protected int getMainViewId() {
    return R.layout.custom_facebook_dialog;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    toTxt = (TextView)this.findViewById(R.id.to_txt);
    messageTxt = (TextView)this.findViewById(R.id.message_txt);
    friendsNames = (TextView)this.findViewById(R.id.selected_friends_names);
    // The text views are null-checked because this layout may lack them; the buttons below are not
    // checked and must exist.
    if(friendsNames!=null)
      friendsNames.setText(selectedIds);
    message = (TextView)this.findViewById(R.id.message);
    if(message!=null)
      message.setText("I think you might like the show ' "+Name+" '. Let me know what you think.");

    // Changes to this copy of the window attributes, including the MATCH_PARENT height, only take
    // effect through setAttributes inside the branch below. Other screens keep the default window
    // size.
    WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
    mWindowParams.copyFrom(getWindow().getAttributes());
    mWindowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

    Resources res  = getContext().getResources(); 
    boolean isLarge =(res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE; 
    boolean isXLarge =(res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE; 

    // Only large screens outside portrait and extra large screens get the fixed width and bigger text
    if ((isLarge && ViewHelpers.getPreferredOrientation() != Configuration.ORIENTATION_PORTRAIT) || isXLarge){ 
    	// The width is in pixels, so the dialog is 500 px wide whatever the screen density.
    	mWindowParams.width = 500; 
    	getWindow().setAttributes(mWindowParams); 
    	if ( this.toTxt !=null && this.messageTxt!=null) { 
    		// Converts 18 sp to pixels using the display's scaled density; at a scaled density of
    		// 2.0 this gives 36 px, which is then applied as a pixel size.
    		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, res.getDisplayMetrics()); 
    		this.toTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, px); 
    		this.messageTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);  
    	} 
    }
    createOkButton();
    createCancelButton();
  }



  /**
   * Passes a logging wrapper around mListener to dialog(), which only calls show(); the button
   * handlers call mListener directly.
   */
  public void startDialogAuth(){
    dialog(new DialogListener(){

      public void onCancel() {
        Logger.Log.v(LOG_TAG, "Action Denied");
        mListener.onCancel();
      }

      public void onComplete(View v) {
        Logger.Log.v(LOG_TAG, "Action Permitted");
        mListener.onComplete(v);
      }
    });
  }
  /**
   * Shows the invite dialog.
   * @param listener not used
   */
  public void dialog(DialogListener listener){
    show();
  }

  private void createOkButton() {
    invite = (Button) this.findViewById(R.id.invite_button);
    invite.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mListener.onComplete(v);
        dismiss();
      }
    });
  }

  private void createCancelButton() {
    cancel = (Button) this.findViewById(R.id.cancel_button);
    cancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mListener.onCancel();
        dismiss();
      }
    });
  }
}
