/*
 * An abstract base for translucent, title-less dialogs. onCreate sets a common outer layout and
 * then inflates the subclass's layout, chosen by getMainViewId, into a ViewStub in that layout.
 */
package com.talralin.android.mobile.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;

import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;

public abstract class DialogDashboard extends Dialog
{
    private final static String LOG_TAG = DialogDashboard.class.getName();

    protected ViewGroup mMainView;

    public DialogDashboard(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        Logger.Log.v(LOG_TAG, "Created Custom Dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        loadMainView();
    }

    private void loadMainView(){
        int mainViewId = getMainViewId();
        ViewStub viewStub = (ViewStub)findViewById(R.id.customViewStub);
        viewStub.setLayoutResource(mainViewId);

        mMainView = (ViewGroup)viewStub.inflate();
    }

    /**
     * Subclasses return a layout resource id; it is read during onCreate, so it must not depend on
     * state set after show().
     */
    protected abstract int getMainViewId();

}
