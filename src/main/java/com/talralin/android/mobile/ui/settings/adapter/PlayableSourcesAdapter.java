/*
 * Binds each ProgramFormatType row to its name and to an enabled button backed by the list
 * delegate's selection for the item's Id. A click normally flips the button and reports the new
 * state to the delegate. Deselecting an OTT format while the active remote device disables OTT
 * formats shows a warning dialog instead and leaves the item unchanged. Confirming that dialog
 * runs mDialogListener, which turns remote support off in the client, in DataMembers and in the
 * device manager, and sends RemotesDisabled to the data cleansers.
 */
package com.talralin.android.mobile.ui.settings.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.ProgramFormatType;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.data.DataMembers;
import com.talralin.android.mobile.ui.dialog.DialogCreator;
import com.talralin.android.mobile.ui.dialog.DialogListener;
import com.talralin.android.mobile.ui.settings.SettingListItemDelegate;
import com.talralin.android.utility.BtvUtils;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.RemoteDeviceManager;

import java.util.List;

public class PlayableSourcesAdapter extends SettingListAdapter<ProgramFormatType> {
	private SettingListItemDelegate mListItemDelegate;
	private Activity mContext;

	/**
	 * Handles confirmation of the restricted-device warning; it turns remotes off but does not
	 * change the selection of the format that was clicked.
	 */
	private com.talralin.android.mobile.ui.dialog.DialogListener mDialogListener = new DialogListener() {

		@Override
		public void onComplete(View view) {
			// Disable anything remote-related
			TalraLinClient.getInstance().setRemotesAvailable(false);

			// Disable remote for network
			DataMembers.REMOTE_FLAG = false; 

			DataCleanserFactory.sendCleanersMessage(DataCleanserFactory.DataMessage.RemotesDisabled);

			if (mContext != null) {
				// Clean up
				((TalraLinApplication)mContext.getApplicationContext()).getRemoteNavigation();			
			}

			// Clears the active device and the manager's remote info once the flags above are off.
			RemoteDeviceManager deviceManager = BtvUtils.getRemoteManager(mContext.getApplicationContext());
			if (deviceManager != null) {
				deviceManager.set_activeDevice(null);
				deviceManager.clearRemoteInfo();
			}
		}

		@Override
		public void onCancel() {

		}

	};

	public PlayableSourcesAdapter(Context context, List<ProgramFormatType> contentItems, SettingListItemDelegate listItemDelegate) {
		super(context, contentItems);
		// The dialogs are shown from this Activity, so callers must pass an Activity as the
		// context.
		mContext = ((Activity) context);
		mListItemDelegate = listItemDelegate;

	}

	@Override
	void displayContentItem(final ProgramFormatType contentItem, final ViewHolder viewHolder) {
		viewHolder.NameTextView.setText(contentItem.Name);
		viewHolder.EnabledButton.setSelected(mListItemDelegate.listItemIsSelected(contentItem.Id));        
		viewHolder.EnabledButton.setOnClickListener(new View.OnClickListener() {      
			@Override
			public void onClick(View v) {   



				boolean selected;  

				// Read from the delegate rather than from the button, so the warning check uses
				// the stored selection.
				boolean lastOTTState = mListItemDelegate.listItemIsSelected(contentItem.Id);

				// If the current item is selected (about to be deselected) and the active
				// device disables OTT formats, warn the user instead of toggling
				if (lastOTTState) {
					RemoteDeviceManager deviceManager = BtvUtils.getRemoteManager(mContext.getApplicationContext());
					if (deviceManager != null) {

						NetworkDevice activeDevice = 
								deviceManager.get_activeDevice();
						if (activeDevice != null && activeDevice.disablesOTTFormats() && contentItem.isOTT()) {
							DialogCreator.createWarnUserAboutEnablingRestrictedDeviceDialog(mContext, mDialogListener);
							// Returning here skips both the button flip and the delegate call, so
							// the format stays selected.
							return;
						} 
					}				
				}

				// Update boolean value state
				if (viewHolder.EnabledButton.isSelected()) { 
					selected = false;
				} else { 
					selected = true;
				}
				viewHolder.EnabledButton.setSelected(selected); 
				mListItemDelegate.listItemSelected(contentItem.Id, selected);
			}
		});	
	}

}
