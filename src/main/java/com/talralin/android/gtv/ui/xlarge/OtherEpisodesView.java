/*
 * A RelativeLayout whose only content is the gtv_development layout, inflated without a parent and
 * then added as its single child.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.talralin.android.gtv.R;

public class OtherEpisodesView extends RelativeLayout
{
    private LayoutInflater mInflater;

    public OtherEpisodesView(Context context)
    {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.gtv_development, null);
        this.addView(view);
    }
}
