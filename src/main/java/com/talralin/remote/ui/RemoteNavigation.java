/*
 * Builds and restyles a row of navigation buttons inside a LinearLayout supplied by the caller.
 * resetNavigation clears the container and refills it through createButton, with the first button
 * styled as selected. Each button gets whichever click listener is held when it is made. That
 * listener can pass the clicked view to setSelectedButton, which recolours the row by matching
 * button text. A context must be held for buttons to be created; without one, creation is skipped.
 */
package com.talralin.remote.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talralin.android.logging.Logger;

import java.util.List;

public class RemoteNavigation {
    private static final String LOG_TAG = RemoteNavigation.class.getName();

    protected LinearLayout mContainer;
    private Context mContext;
    private View.OnClickListener mBaseOnClickListener;

    public RemoteNavigation(Context c, View.OnClickListener listener, LinearLayout container) {
        mContainer = container;
        Logger.Log.v(LOG_TAG, "RemoteNavigation constructor, context = %s", c);
        mContext = c;
        mBaseOnClickListener = listener;
    }

    /**
     * Order matters: Gesture comes first and starts selected, then Keyboard only when supported,
     * then the extra titles in list order. A null list adds nothing.
     */
    public void resetNavigation(boolean supportsKeyboard, List<String> additionalButtons) {
        mContainer.removeAllViews();
        createButton("Gesture", true);

        if (supportsKeyboard) {
            createButton("Keyboard");
        }

        if (additionalButtons != null) {
            for (int i = 0; i < additionalButtons.size(); ++i) {
                createButton(additionalButtons.get(i));
            }
        }
    }

    /**
     * Selection is matched by button text, not identity, so buttons sharing a title are
     * highlighted together. Children that are not Buttons are skipped, and a non-Button argument
     * changes nothing.
     */
    public void setSelectedButton(View view) {
        if (view instanceof Button) {
            Button buttonClicked = (Button)view;
            for (int i = 0; i < mContainer.getChildCount(); ++i) {
                View view2 = mContainer.getChildAt(i);
                if (view2 instanceof Button) {
                    Button button = (Button)view2;
                    if (buttonClicked.getText().equals(button.getText())) {
                        button.setBackgroundColor(0xff616460);
                    } else {
                        button.setBackgroundColor(0xff353532);
                    }
                    button.invalidate();
                }
            }
        }
    }

    /**
     * Only buttons created after this call use the new context.
     */
    public void setContext(Context c) {
        mContext = c;
    }

    /**
     * Buttons already in the container keep the listener they were given.
     */
    public void setBaseOnClickListener(View.OnClickListener listener) {
        mBaseOnClickListener = listener;
    }

    protected void createButton(String title) {
        createButton(title, false);
    }

    protected void createButton(String title, boolean isSelected) {
        // Without a context no Button can be built, so the title is dropped after logging.
        if (mContext == null) {
            Logger.Log.v(LOG_TAG, "createButton, null context! How did we get here?");
            return;
        }
        Button button = new Button(mContext);
        button.setText(title);
        if (isSelected) {
            button.setBackgroundColor(0xff616460);
        } else {
            button.setBackgroundColor(0xff353532);
        }
        button.setTextColor(0xffffffff);
        button.setOnClickListener(mBaseOnClickListener);
        // The width is 100 dp converted to pixels for the screen density, with the cast truncating
        // the result. For example, at density 2.0 the width is 200 px and the 1 dp side margins
        // below become 2 px.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, mContext.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT);
        int buttonMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mContext.getResources().getDisplayMetrics());
        params.setMargins(buttonMargin, 0, buttonMargin, 0);
        button.setLayoutParams(params);
        mContainer.addView(button);
    }
}
