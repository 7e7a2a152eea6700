/*
 * A navigation entry with an icon and a title, inflated from gtv_navigation_item into this layout,
 * and optionally tied to a content view. Selecting it replaces the gradient title with the
 * selected-style title and shows and selects the tied view; deselecting does the reverse.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.GradientTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.gtv.R;
import com.talralin.android.logging.Logger;

public class NavigationItemView extends RelativeLayout
{
    private static String TAG = NavigationItemView.class.getName();

    /**
     * Content view shown, hidden and selected together with this item; may be null.
     */
    public View           view;
    public GradientTextView titleText; 
    public TextView titleSelectedText;
    /**
     * Title as passed in, before it is upper-cased; getTitleTextStr returns this form.
     */
    private String titleTextStr;

    public NavigationItemView(Context context, String title, int imageId, View wrappedView)
    {
        super(context);
        this.titleTextStr = title;
        title = title.toUpperCase();

        view = wrappedView;

        // Equal weight shares the row with sibling items; the weight and margin take effect only
        // under a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                         LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        // Converts 40dp to pixels for the gap after this item; at density 1.5, this is 60 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        params.rightMargin = px;

        this.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gtv_navigation_item, this);

        this.titleText = (GradientTextView) findViewById(R.id.gtv_contextHeaderTitle);
        titleText.setText(title);

        ImageView image = (ImageView) this.findViewById(R.id.gtv_navigationImage);
        image.setImageResource(imageId);
        this.titleSelectedText = (TextView) findViewById(R.id.gtv_contextHeaderSelectedTitle);
        titleSelectedText.setText(title);
        // Starts unselected, so only the gradient title is visible.
        titleSelectedText.setVisibility(View.GONE);
    }

    /**
     * Focus changes are only logged; the look follows selection, not focus.
     */
    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (gainFocus)
        {
            Logger.Log.v(TAG, "got focus");
        }
        else
        {
            Logger.Log.v(TAG, "lost focus");
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        if (view != null)
        {
            view.setVisibility(selected ? VISIBLE : GONE);
            view.setSelected(selected);
        }

        titleText.setVisibility(selected ? View.GONE : View.VISIBLE);
        titleSelectedText.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
    
    public String getTitleTextStr()
    {
        return titleTextStr; 
    }
}
