package com.talralin.android.mobile.ui.dialog;

import android.view.View;

/**
 * This interface is used for all call-back methods when dialog boxes are either accepted, denied, or cancelled.
 */
public interface DialogListener {

    /**
     * Receives the clicked view, so one listener can tell the buttons apart.
     */
    void onComplete(View v);
   
    /**
     * Called from a cancel button, with no view.
     */
    void onCancel();

}
