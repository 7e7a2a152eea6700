/*
 * Static factories that pick a DialogView constant and build a CustomDialog or TimerDialog, which
 * shows itself as soon as it is constructed. Some factories first consult
 * CustomDialog.canViewDialog and skip the dialog when the user opted out. The device-related
 * factories also fetch the remote device manager and write the active device's class name into the
 * shared enum constant before showing it. When the user has opted out but a manager exists, those
 * two report success straight to the listener with a null view.
 */
package com.talralin.android.mobile.ui.dialog;

import android.app.Activity;

import com.talralin.android.mobile.utility.ViewHelpers;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;

public class DialogCreator {
  /**
   * Passes displayDontShow as true, yet setView hides the checkbox for HaveInternet. Because the
   * constant is confirm-only, the dialog ends with a single button.
   */
  public static void createHaveInterDialog(Activity activity, final DialogListener dialogListener){
    new CustomDialog(activity, CustomDialog.DialogView.HaveInternet, dialogListener, true);
  }

  /**
   * This factory and the plain ones after it do not consult canViewDialog, so a stored hide flag
   * never stops them from appearing.
   */
  public static void createLogoutDialog(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.Logout, dialogListener);
  }
  
  public static void createLogoutAutoDialog(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.AutoLogout, dialogListener);
  }  

  public static void createExitAppDialog(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.ExitApp, dialogListener);
  }

  public static void createCommentRemoveDialog(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.CommentDelete, dialogListener);
  }

  public static void createPlayableSourcesConfirmation(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.PlayableSources, dialogListener);
  }

  public static void createResetPlayableSourcesConfirmation(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.PlayableSourcesReset, dialogListener);
  }

  public static void createProgramBlacklistsConfirmation(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.ProgramBlacklist, dialogListener);
  }

  public static void createResetProgramBlacklistConfirmation(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.ProgramBlacklistReset,  dialogListener);
  }

  public static void createChannelBlacklistConfirmation( Activity activity,final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.ChannelBlacklist,  dialogListener);
  }

  public static void createResetChannelBlacklistConfirmation(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.ChannelBlacklistReset,  dialogListener);
  }

  public static void createStationRemoveFilter(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.RemoveStationlFilter,  dialogListener);
  }

  public static void createReload(Activity activity, final DialogListener dialogListener) {
    new CustomDialog(activity, CustomDialog.DialogView.Reload,  dialogListener);
  }

  public static void createLineupSelectionDialog(Activity activity, final DialogListener dialogListener){
    new CustomDialog(activity, CustomDialog.DialogView.LineupSelection,  dialogListener);
  }
  
  /**
   * When the user opted out of the warning, its confirm is taken without showing it; with no remote
   * manager nothing happens. The title uses the device's fully qualified class name.
   */
  public static void createWarnUserAboutEnablingRestrictedDeviceDialog(Activity activity, final DialogListener dialogListener) {
    // A null manager means no dialog is shown and the listener is never called.
    RemoteDeviceManager deviceManager = BtvUtils.getRemoteManager(activity.getApplicationContext());
    CustomDialog.DialogView dialogView = CustomDialog.DialogView.EnableRestrictedDevice;

    if (CustomDialog.canViewDialog(activity, dialogView) && deviceManager != null) {
      NetworkDevice device = deviceManager.get_activeDevice();
      String title = String.format("Disable %s?", device.getClass().getName());

      // This writes into the shared enum constant, so the device-specific title stays in place for
      // any later use of EnableRestrictedDevice.
      dialogView.setTitle(title);
      new CustomDialog(activity, dialogView,  dialogListener, true);  
    } else if (deviceManager != null) {
      dialogListener.onComplete(null);
    }
  }

  /**
   * Same three outcomes as the method above: it shows the dialog when it may be viewed and a
   * manager exists, calls onComplete(null) when opted out with a manager, and does nothing without
   * a manager. Unlike that method, it also rewrites the description.
   */
  public static void createDisableOTTDialog(Activity activity, final DialogListener dialogListener) {
    RemoteDeviceManager deviceManager = BtvUtils.getRemoteManager(activity.getApplicationContext());
    CustomDialog.DialogView dialogView = CustomDialog.DialogView.DisableOTT;

    if (CustomDialog.canViewDialog(activity, dialogView) && deviceManager != null) {
      NetworkDevice device = deviceManager.get_activeDevice();
      String title = String.format("Tailor %s Line-up?", device.getClass().getName());
      String description = String.format("To use TalraLin to control your %s, TalraLin must tailor the TV line-up for %s.", device.getClass().getName(), device.friendlyLineupName());

      dialogView.setTitle(title);
      dialogView.setDescription(description);
      new CustomDialog(activity, dialogView,  dialogListener, true);
    } else if (deviceManager != null) {
      dialogListener.onComplete(null);
    }

  }

  /**
   * When the user opted out, neither callback of the listener runs.
   */
  public static void createTuneInDialog(Activity activity, final DialogListener dialogListener){
    CustomDialog.DialogView dialogView = CustomDialog.DialogView.TuneIn;

    if (CustomDialog.canViewDialog(activity, dialogView)){
      new CustomDialog(activity, dialogView, dialogListener, true);
    }
  }
  
    /**
     * Passes displayDontShow as false, so this dialog offers no checkbox to opt out.
     */
    public static void createInvalidManualDirecTVDeviceDialog(Activity activity, final DialogListener dialogListener){
    CustomDialog.DialogView dialogView = CustomDialog.DialogView.DirecTVInvalid;

    if (CustomDialog.canViewDialog(activity, dialogView)){
      new CustomDialog(activity, dialogView, dialogListener, false);
    }
  }
  
  
  
  public static void createTimerDialog(Activity activity, final TimerDialogOnClickListener dialogListener){
    new TimerDialog(activity, dialogListener);
  }
  
  /**
   * Clears the program flag before showing, so setView's isProgramBlack check starts from the
   * cleared state. The title and reason are written into the shared MetadataTitle constant, and
   * only the trash option is enabled.
   */
  public static void createMetadataTrashDialog(Activity activity, String title, String resonMessage, final DialogListener dialogListener){
    CustomDialog.DialogView dialogView = CustomDialog.DialogView.MetadataTitle;
    dialogView.setTitle(title);
    dialogView.setDescription(resonMessage);
    ViewHelpers.setBlackFlag(false);
    
    new CustomDialog(activity, dialogView, dialogListener, false, true);
   }
}
