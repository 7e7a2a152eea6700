/*
 * A full-screen alert dialog whose title, text and button set come from a DialogView enum
 * constant, with optional "don't show again" and trash checkboxes. Constructing a CustomDialog
 * shows it at once. The Dialog framework then calls onCreate, which finds the views in the layout,
 * wires the buttons to the DialogListener and fills in the text. The "don't show again" choice is
 * saved in the "btvdialog" SharedPreferences under a per-id key. Callers check that key through
 * the static canViewDialog before building a dialog. The trash checkbox reads and writes a flag
 * held by ViewHelpers.
 */
package com.talralin.android.mobile.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.android.mobile.utility.ViewHelpers;

/**
 * CustomDialog class. A generic alert dialog whose title, text and buttons are configured by a DialogView.
 */
class CustomDialog extends DialogDashboard {

  private Button       mConfirmButton;
  private Button       mNoButton;
  private Button       mCancelButton;

  private CheckBox     mProgramBlackList;

  /**
   * Checking or unchecking it writes the value that canViewDialog reads back for this dialog's id.
   */
  private CheckBox     mDontShowAgainCheckbox;

  private DialogView   mDialogView;
  private Activity     mActivity;
  private boolean      mDisplayDontShow;
  private boolean      mDisplayTrash;
  private DialogListener mDialogListener;
  private LinearLayout mTrashOption;
  private TextView     mHeaderTextView;
  private TextView     mDescriptionTextView;
  
  /**
   * Shows the dialog at once, with the "don't show again" checkbox and the trash option both left
   * out.
   */
  public CustomDialog(Activity activity, DialogView dialogView, DialogListener dialogListener) {
    this(activity, dialogView, dialogListener, false);
  }

  public CustomDialog(Activity activity, DialogView dialogView, DialogListener dialogListener, boolean displayDontShow) {
    this(activity, dialogView, dialogListener, displayDontShow, false);
  }

  /**
   * Every field is assigned before show() because show() runs onCreate the first time, and
   * onCreate reads mDialogView, the listener and both display flags.
   */
  public CustomDialog(Activity activity, DialogView dialogView, DialogListener dialogListener, boolean displayDontShow, boolean displayTrash) {
    super(activity);

    mActivity = activity;
    mDialogView = dialogView;
    mDialogListener = dialogListener;
    mDisplayDontShow = displayDontShow;
    mDisplayTrash = displayTrash;

    show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The base class inflates alert_custom_dialog into its own layout here, so the findViewById
    // calls below only work after this call.
    super.onCreate(savedInstanceState);

    mHeaderTextView = (TextView) this.findViewById(R.id.dialog_title);
    mDescriptionTextView = (TextView) this.findViewById(R.id.dialog_text);
    mDontShowAgainCheckbox = (CheckBox) this.findViewById(R.id.dontShowAgain);


    mProgramBlackList      = (CheckBox) this.findViewById(R.id.metadate_trash_programs);
   
    mTrashOption = (LinearLayout) this.findViewById(R.id.metadata_trash_layout);
    
    createConfirmButton();
    createNoButton();
    createCancelButton();
    setView();
  }

  @Override
  protected int getMainViewId() {
    return R.layout.alert_custom_dialog;
  }

  /**
   * The confirm button and the no button both report through onComplete with the clicked view, so
   * a listener tells them apart by that view.
   */
  private void createConfirmButton() {
    mConfirmButton = (Button) this.findViewById(R.id.yes_button);
    mConfirmButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mDialogListener.onComplete(v);
        dismiss();
      }
    });
  }

  private void createCancelButton() {
    mCancelButton = (Button) this.findViewById(R.id.cancel_button);
    mCancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mDialogListener.onCancel();
        dismiss();
      }
    });
    
    // Constants built with confirmButtonOnly true, such as TuneIn, HaveInternet and
    // LineupSelection, drop the cancel button and leave a single choice.
    if (mDialogView.isConfirmButtonOnly()){
      mCancelButton.setVisibility(View.GONE);
    }
  }

  private void createNoButton() {
    mNoButton = (Button) this.findViewById(R.id.no_button);
    
    if (mNoButton != null) {
      mNoButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          mDialogListener.onComplete(v);
          dismiss();
        }
      });
    }
 
    // Only this id makes the no button visible here; for every other dialog the button keeps the
    // visibility the layout gives it.
    if (mDialogView.getId() == 17) { //Auto logout dialog
    	mNoButton.setVisibility(View.VISIBLE);
    }
  }

  private void setView(){
    mHeaderTextView.setText(mDialogView.getTitle());
    mDescriptionTextView.setText(mDialogView.getDescription());

    // Stores the checked state under the dialog's key and writes it synchronously with commit. For
    // example, checking it on Logout stores hide-modal-2 = true, so canViewDialog returns false
    // for Logout from then on. Unchecking stores false, which canViewDialog treats the same as a
    // missing key.
    mDontShowAgainCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String key = getKey();
        SharedPreferences settings = mActivity.getSharedPreferences("btvdialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, isChecked);
        editor.commit();
      }
    });

    // HaveInternet never gets the checkbox, even though its creator passes displayDontShow as
    // true.
    if (mDisplayDontShow) {
      if (mDialogView.getId() != DialogView.HaveInternet.getId()){
        mDontShowAgainCheckbox.setVisibility (View.VISIBLE);
      }

    }
    
    // Pre-checks the program checkbox when ViewHelpers already reports the program flag as set.
    if (mDisplayTrash){
      mTrashOption.setVisibility (View.VISIBLE);
      
      if (ViewHelpers.isProgramBlack()){
        mProgramBlackList.setChecked (true);  
      }
    }

    // The listener is registered after the setChecked call above, so pre-checking does not fire
    // it. Any later toggle, on or off, calls setBlackFlag(true).
    mProgramBlackList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ViewHelpers.setBlackFlag(true);
      }
    });
  }
  
  /**
   * Leaving out super.onBackPressed means Back does not dismiss the dialog, so only its buttons
   * close it.
   */
  @Override 
  public void onBackPressed() {
    //don't let them leave.
  }

  private String getKey() {
    return getKey(mDialogView);
  }

  /**
   * Builds the preference key from the numeric id; TuneIn, whose id is 6, gives "hide-modal-6".
   */
  public static String getKey(DialogView dialogView) {
    return String.format("hide-modal-%d", dialogView.getId());
  }

  /**
   * Returns true when the key is missing or is stored as false, and false only when it is stored
   * as true. A dialog that has never been opted out of can therefore always be shown.
   */
  public static boolean canViewDialog(Activity activity, DialogView dialogView) {
    boolean canView = false;

    String key = getKey(dialogView);
    SharedPreferences settings = activity.getSharedPreferences("btvdialog", Context.MODE_PRIVATE);

    if (settings.contains(key)) {
      if (!settings.getBoolean(key, false)) {
        canView = true;
      }
    } else {
      canView = true;
    }

    return canView;
  }

  /**
   * Each constant holds a dialog's id, title, description and button mode; the id feeds the
   * preference key and the id checks in CustomDialog.
   */
  public enum DialogView {

    StartApp              (0, "", ""),
    ExitApp               (1, "Leave TalraLin", "Would you like to leave the app?"),
    Logout                (2, "Confirm Logout", "Are you sure?"),
    CommentDelete         (3, "Delete Comment", "Are you sure you want to delete this comment?"),
    PlayableSources       (4, "Playable Sources Settings", "Would you like to save your changes?"),
    DisableOTT            (5, "", ""),
    TuneIn                (6, "Tune In", "Thanks for \"Tuning-In.\" By doing this you help TalraLin make better recommendations. You've also told TalraLin that you've watched (or are watching) this show, stopping it from recommending it again.\n\nPlease keep \"Tuning-In\" to make TalraLin work better for you.", true), 
    EnableRestrictedDevice(7, "", "The Playable Sources you've selected are not supported.\n\nWould you like to continue?"),
    DirecTVInvalid        (8, "Invalid IP Address", "The IP address you entered for your DirecTV DVR is not responding.", true),
    PlayableSourcesReset  (9, "Reset Playable Sources", "Are you sure you want to enable all playable sources?"),
    HaveInternet          (10, "No Internet", "Our application requires a connection to the internet before you can use it. Please connect to the internet then reopen our application.", true),
    ProgramBlacklist      (11, "Program Settings", "Would you like to save your changes?"),
    ProgramBlacklistReset (12, "Program Settings", "Are you sure you want to allow all programs be recommended?"),
    ChannelBlacklist      (13, "Channel Settings", "Would you like to save your changes?"),
    ChannelBlacklistReset (14, "Channel Settings", "Are you sure you want to reset your channels?"),
    MetadataTitle         (15, "", "Suggested due to is popularity", true),
    RemoveStationlFilter  (16, "Removing Station Filter", "Un-blacklisting this staion will unckeck the HD filter. No worries, through. All other stations blacklisted by the HD filter will remain blacklisted."),
    AutoLogout            (17, "Wait Before you go...", "You should know this is a temporary account. if you logout, you'll lose any settings you've made. Would you like to register this account now save your settings?"),
    Reload                (18, "Reload All Data?", "Would you like to reload all your data from TalraLin?\n\nThis is handy when you want to sync things like watchlist items, favorite channels, and channel blacklistings with another device."),
    LineupSelection       (19, "TV Service Provider Not Selected", "In order to use TalraLin Guide you must select a cable or satellite TV provider. If you don't have provider and would still like to use TalraLin Guide, follow the prompts to manually select a provider and select one of the list.", true);

    private int id;
    private String title;
    private String description;
    private boolean confirmButtonOnly;
    
    /**
     * Used by constants that show only the confirm button; the three-argument form leaves the flag
     * false.
     */
    DialogView(int id, String title, String description, boolean confirmButtonOnly){
      this(id, title, description);
      this.confirmButtonOnly = confirmButtonOnly;
    }
    
    DialogView(int id, String title, String description) {
      this.id = id;
      this.title = title;
      this.description = description;
      this.confirmButtonOnly = false;
    }

    public int getId() {
      return id;
    }
    
    public boolean isConfirmButtonOnly(){
      return confirmButtonOnly;
    }

    public String getTitle() {
      return title;
    }

    /**
     * Enum constants are single shared instances, so a title or description set here stays on that
     * constant for every later dialog until it is set again.
     */
    public void setTitle(String title) {
      this.title = title;
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

  }

}
