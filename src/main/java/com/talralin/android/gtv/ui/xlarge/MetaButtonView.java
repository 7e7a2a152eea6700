/*
 * Builds a button with the given text, themed text colour, background and font style, and applies
 * the caller's layout params.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talralin.android.gtv.R;

public class MetaButtonView extends Button {
    int buttonID;
    int selectedID = 0;

    public MetaButtonView(Context context, String text, LinearLayout.LayoutParams Params, int buttonID) {
        super(context);
        selectedID = buttonID;

        setText(text);
        setTextColor(context.getResources().getColor(R.color.button_text));
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_bg));

        setTextAppearance(context, R.style.gtv_ButtonFontStyle);
        
        // This changes the passed params object, so any other view sharing it gets these 20-pixel
        // side margins too.
        Params.setMargins(20, 0, 20, 0);
        
        setLayoutParams(Params);
    }
}
