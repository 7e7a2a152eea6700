/*
 * Sends typed text to the active device through the manager: an EditText's watcher sends each
 * insertion as a command followed by the whole field through sendString, while the Enter and
 * Delete keys and a Tab button send fixed commands. The static editContent holds the last text
 * seen and is shared by every instance; the watcher compares against it to tell insertions from
 * deletions, onPause saves the field into it, and onResume clears the field. The soft keyboard is
 * forced open on creation and on resume and hidden on pause.
 */
package com.talralin.android.mobile.ui.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talralin.android.mobile.R;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteControlFragment;
import com.talralin.remote.RemoteManagerListener;

public class KeyboardRemoteFragment extends RemoteControlFragment {
    private final static String LOG_TAG = KeyboardRemoteFragment.class.getName();
    private View mKeyboardView;
    private EditText mEditText;

    private final static String initialString = "";    /* This is the string that repopulates the screen*/
    /**
     * Static, so it outlives the fragment and is shared by all instances; it has to track the
     * field's text for the watcher's length comparison to be right.
     */
    private static String editContent = "";         /*  This is the current string */
    private static String infoText = "Text Will Appear On Screen";

    public KeyboardRemoteFragment() {
        super();
    }

    public KeyboardRemoteFragment(RemoteManagerListener listener) {
        super(listener);
        Logger.Log.v(LOG_TAG, "new instance");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View keyboardView = null;

        super.onCreate(savedInstanceState);
        mKeyboardView = inflater.inflate(R.layout.remote_keyboard, null);

        TextView textView = (TextView) mKeyboardView.findViewById(R.id.keyboardInfoText);
        if (textView != null) {
            textView.setText(infoText);
        }

        // The Tab button sends its command only when a manager exists.
        Button button = (Button) mKeyboardView.findViewById(R.id.keyboardTabButton);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getManager() != null) {
                        getManager().safeSendCommand("TAB");
                    }
                }
            });
        }

        mEditText = (EditText) mKeyboardView.findViewById(R.id.keyboardEditText);
        if (mEditText != null) {
            // Set before the watcher is added, so this initial text is not sent.
            mEditText.setText(initialString);
            mEditText.setLines(1);
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.Log.v(LOG_TAG, "onTouch");
                    // Selecting all on touch makes the next keystroke replace the whole field;
                    // returning false lets the EditText still handle the touch itself.
                    mEditText.selectAll();
                    return (false);
                }
            });
            mEditText.addTextChangedListener(new TextWatcher() {
                // Range of the newly inserted characters, written by onTextChanged and read by
                // afterTextChanged, which the TextWatcher contract calls after it for the same
                // edit.
                private int mInsertStart;
                private int mInsertEnd;

                @Override
                public void afterTextChanged(Editable s) {
                    // The inserted text is taken from the range that onTextChanged reports. For example,
                    // "ab" to "abc" sends command "c" and then string "abc".
                    int before = editContent.length();
                    // Example: editContent "abc" and a Delete leaving "ab" gives delta -1, so only
                    // "ab" is sent.
                    int after = s.length();
                    int delta = after - before;

                    // A shorter or equal-length result, such as a deletion or a same-length
                    // replacement, sends only the whole string and no command.
                    if (delta > 0) {
                        String newText = s.subSequence(mInsertStart, mInsertEnd).toString();

                        Logger.Log.v(LOG_TAG, "afterTextChanged, new text %s editContent = %s", newText, editContent);
                        if (getManager() != null) {
                            getManager().safeSendCommand(newText);
                            getManager().sendString(s.toString());
                        }
                    } else {
                        if (getManager() != null) {
                            getManager().sendString(s.toString());
                        }
                        Logger.Log.v(LOG_TAG, "afterTextChanged before: %s after: %s", editContent, s.toString());
                    }
                    // Kept in step with the field so the next edit's delta is measured from this
                    // text.
                    editContent = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A soft keyboard replaces its whole composing word ("ab" to "abc" comes as start
                    // 0, before 2, count 3), so only the part past the replaced length is new.
                    mInsertStart = start + Math.min(before, count);
                    mInsertEnd = start + count;
                }
            });
            mEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Logger.Log.v(LOG_TAG, "onKey %d %s", keyCode, event.toString());
                    // Both keys act on events other than ACTION_DOWN, so a normal press sends its
                    // command once, on release.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                if (getManager() != null) {
                                    getManager().safeSendCommand("RET");
                                }
                                break;
                            case KeyEvent.KEYCODE_DEL:
                                if (getManager() != null) {
                                    getManager().safeSendCommand("<<");
                                }
                                break;
                        }
                    }
                    // Returning false lets the EditText still process the key, so a Delete also
                    // edits the field and the watcher then sends the shortened string.
                    return (false);
                }
            });
            InputMethodManager imm = null;

            if (getActivity() != null) {
                imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            if (imm != null) {
                // SHOW_FORCED keeps the soft keyboard open until it is hidden explicitly, as
                // onPause does.
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            } else {
                Logger.Log.v(LOG_TAG, "onCreateView, can't find inputManager");
            }
        }
        keyboardView = mKeyboardView;
        return (keyboardView);
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        // Only with an activity attached; the current field text is then saved into editContent.
        if (activity != null && !isDetached()) {
            InputMethodManager imManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imManager != null) {
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
            editContent = mEditText.getText().toString();
            Logger.Log.v(LOG_TAG, "onPause, text is %s", editContent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.Log.v(LOG_TAG, "onAttach, setting text to %s", editContent);
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            // Clearing the field runs the text watcher, which sends the empty string through
            // sendString and resets editContent, so a following insertion is measured from empty.
            mEditText.setText("");
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            } else {
                Logger.Log.v(LOG_TAG, "onAttach, can't find inputManager");
            }
        }
    }
}
