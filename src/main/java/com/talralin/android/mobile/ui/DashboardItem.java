/*
 * Builds a dashboard strip by inflating a layout into this LinearLayout and wiring click listeners
 * on its setting, search and listings buttons. The setting and search buttons are stored on the
 * application object, so the listeners read them back from there. Each click either shows a popup
 * or dismisses the shared popup from ViewHelpers and starts another activity. If any step of the
 * wiring throws, the exception is logged and the remaining buttons are left without listeners.
 */
package com.talralin.android.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.TalraLinApplication;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.grid.list.ListingsAcitivity;
import com.talralin.android.mobile.ui.search.SearchActivity;
import com.talralin.android.mobile.ui.settings.SettingActivity;
import com.talralin.android.mobile.ui.xlarge.PopUpView;
import com.talralin.android.mobile.utility.ViewHelpers;

public class DashboardItem extends LinearLayout
{
    //activity context
    private Activity mContext;

    //logging tag
    private static final String LOG_TAG = DashboardItem.class.getName();

    //inflater
    private LayoutInflater mInflater;
    
    //reference to app object
    private TalraLinApplication mAppObj;


    public DashboardItem(Activity context)
    {
        super(context);

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The third argument attaches the inflated children to this layout, which is why create()
        // can find the buttons with findViewById; this must run before create().
        mInflater.inflate(R.layout.dropsetting, this, true);
        
        // mAppObj has to be set before create(), because create() stores and reads the buttons
        // through it.
        mAppObj = (TalraLinApplication) context.getApplicationContext();
        create();
    }

    private void create()
    {
        try
        {
            mAppObj.setSettingButton((Button) findViewById(R.id.setting_new_button));

            mAppObj.getSettingButton().setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // A preference of 0 opens the settings popup in place, and 1 dismisses the
                    // current popup and opens SettingActivity; any other value makes the click do
                    // nothing.
                    int pref = ViewHelpers.getPreferredOrientation();
                    switch (pref) {
                        case 0:
                            new PopUpView(mContext).displaySettingPopup();
                            break;
                        case 1:

                            ViewHelpers.getPopUp().dismiss();
                            // The activity starts only when setSelectedMenu accepts this button's
                            // id.
                            if (mAppObj.setSelectedMenu(v.getId())) {
                                mContext.startActivity(new Intent(mContext, SettingActivity.class));
                            }
                            break;
                    }
                }
            });

            mAppObj.setSearchButton((Button) findViewById(R.id.search_new_button));
            //Set listener to the search button to listen click
            mAppObj.getSearchButton().setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    ViewHelpers.getPopUp().dismiss();
                    if (mAppObj.setSelectedMenu(v.getId()))
                    {
                        mContext.startActivity(new Intent(mContext,SearchActivity.class));
                    }
                }
            });

            // The listings: channel guide and suggested grid.
            findViewById(R.id.listings_new_button).setOnClickListener(new OnClickListener() {
                // Unlike the other two buttons, this one is not stored on the application object
                // and opens its activity without asking setSelectedMenu.
                public void onClick(View v) {
                    ViewHelpers.getPopUp().dismiss();
                    mContext.startActivity(new Intent(mContext, ListingsAcitivity.class));
                }
            });
        }
        catch (Exception e)
        {
            // For example, if setting_new_button is missing, the cast result is null and the next
            // call throws, so neither the setting, search nor listings button gets a listener.
            Logger.Log.logException(LOG_TAG, e);
        }
    }

}
