/*
 * Screen that holds a search box and shows the results of each query the user submits. Editor
 * actions on the box come to onEditorAction, which takes the previous SearchList out of the
 * results layout and adds a new one built from the current text. Focus changes on the box toggle
 * the soft keyboard.
 */
package com.talralin.android.mobile.ui.search;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.logging.Logger;
import com.talralin.android.mobile.R;
import com.talralin.android.mobile.ui.Dashboard;
import com.talralin.android.mobile.utility.ViewHelpers;

public class SearchActivity extends Dashboard implements TextView.OnEditorActionListener {
    private static final String LOG_TAG = SearchActivity.class.getName();
    private EditText mSearchText;
    /**
     * The current results view, kept so the next search can remove it from searchListLayout.
     */
    private SearchList searchView;
    private LinearLayout searchListLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create();
    }

    protected int getMainViewId() {
        return R.layout.search_show;
    }

    /**
     * Any exception while looking up and wiring the views is logged rather than thrown.
     */
    private void create() {
        try {
            mSearchText = (EditText) findViewById(R.id.search_id);
            mSearchText.setHint("Search Show");
            mSearchText.setInputType(InputType.TYPE_CLASS_TEXT);
            mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    showIME(hasFocus);
                }
            });
            mSearchText.setOnEditorActionListener(this);

            searchListLayout = (LinearLayout) findViewById(R.id.search_list_layout);

        } catch (Exception e) {
            Logger.Log.logException(LOG_TAG, e);
        }
    }

    public void cleanData(DataCleanserFactory.DataMessage dataMessage) {
        super.cleanData(dataMessage);
    }

    /**
     * Runs a search on the keyboard's search action, or on Enter from a key event reported with
     * IME_NULL; an empty box does nothing. Returns true in every case, so the event is always
     * reported as handled.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Logger.Log.v(LOG_TAG, "onEditorAction");
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            if (mSearchText.length() != 0) {
                // Remove the old results first, otherwise each search would add another list below
                // the last one.
                if(searchView!=null){
                    searchListLayout.removeView(searchView);
                }
                ViewHelpers.hideKey(this);
                // The SearchList constructor starts the request itself, so creating it is enough
                // to run the search.
                searchView = new SearchList(this, mSearchText.getText()
                        .toString());
                searchListLayout.addView(searchView);
            }
        } else if (actionId == EditorInfo.IME_NULL) {
            if (null != event) {
                if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    if (mSearchText.length() != 0) {
                        if(searchView!=null){
                            searchListLayout.removeView(searchView);
                        }
                        ViewHelpers.hideKey(this);
                        searchView = new SearchList(this, mSearchText.getText()
                                .toString());
                        searchListLayout.addView(searchView);
                    }
                }
            }
        }
        return true;
    }

    private void showIME(Boolean show)
    {
        InputMethodManager imManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (null != imManager)
        {
            int inputFlag = InputMethodManager.SHOW_IMPLICIT;
            // toggleSoftInput flips the keyboard's current visibility, so each focus change
            // toggles it once.
            imManager.toggleSoftInput(inputFlag, 0);
        }
    }
}
