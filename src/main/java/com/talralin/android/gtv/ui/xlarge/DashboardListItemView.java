/*
 * A list row inflated from its layout, with 10 pixels of bottom padding, that holds a
 * Recommendable and can redraw an airing progress bar from it. updateProgressBar reads a
 * DashboardItemViewHolder from the row's tag, so that tag must be set before the method is called.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.gtv.R;
import com.github.droidfu.widgets.WebImageView;

import java.util.List;

public class DashboardListItemView extends RelativeLayout {

    private Recommendable recommendable;
    public int maxHeight;
    public int minHeight;

    public DashboardListItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.gtv_dashboard_list_item, this);
        setPadding(0, 0, 0, 10);
    }

    public void setRecommendable(Recommendable recommendable) {
        this.recommendable = recommendable;
    }

    public Recommendable getRecommendable() {
        return recommendable;
    }



    public void updateProgressBar() {

        if (recommendable != null) {
            final ProgramFormat programFormat;
            DashboardItemViewHolder viewHolder = (DashboardItemViewHolder) getTag();
            List<ProgramFormat> programFormats = recommendable.getProgramFormats();
            // With no format list, or an empty one, nothing changes; only the first format counts.
            if (programFormats == null || programFormats.size() <= 0) {
                return;
            }

            programFormat = programFormats.get(0);
            // Only a scheduled format that is watchable now updates the text and the bar; any
            // other leaves both as they were.
            if (programFormat.isWatchable() && programFormat.getType() == ProgramFormat.Type.ScheduledFormat) {

                int timeLeft = programFormat.timeLeftMin();
                int duration = programFormat.DurationMinutes;
                // Progress is the elapsed share: with DurationMinutes 60 and 15 minutes left,
                // percent is 25 and the bar shows 75.
                double percent = (double)timeLeft / (double)duration * 100;
                viewHolder.programAiring.setText(programFormat.toString()+"     ");
                viewHolder.programProgressBar.setProgress(100 - (int) percent);

            }

        }
    }

    /**
     * The row's child views, kept in its tag.
     */
    static class DashboardItemViewHolder {

        WebImageView imageView;
        ImageView newImage;
        ImageView hdImage;
        TextView programTitle;
        TextView programAiring;
        ProgressBar programProgressBar;
        RelativeLayout programProgressLayout;
    }

}
