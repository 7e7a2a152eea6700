/*
 * A list row that shows one LowerListItem's name, airing time and HD and new badges, and opens the
 * item's metadata view when tapped. The constructor inflates the layout, caches the child views,
 * blanks them, and then attaches the item, which starts the item's background lookups. The item
 * may call updateUI from any thread. The request goes through a Handler, so executeUpdateUI
 * redraws on the thread that built the view, and only once the item reports complete data.
 */
package com.talralin.android.mobile.ui.bottomview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talralin.android.mobile.R;

/**
 * Class to handle displaying data within LowerListed item
 *
 */
public class LowerListItemView extends RelativeLayout {
    private static final String LOG_TAG = LowerListItemView.class.getName();
    private static final int UPDATE_UI = 1;
    private LowerListItemViewHolder mViewHolder;

    private LowerListItem mListItem;

    public LowerListItemView(final Activity activity, LowerListItem listItem) {
        super(activity);
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.option_list_item, this);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mListItem.displayMetadata(activity);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The order matters: the holder must exist before setInitialState or any handler message
        // touches its views.
        setViewHolder();
        setInitialState();
        setListItem(listItem);
    }

    public void setListItem(LowerListItem listItem) {
        mListItem = listItem;
        // Gives the item a back reference so its updateView can reach this row.
        mListItem.setLowerListItemView(this);
        mListItem.retrieveMissingData();
        // Draws right away in case the item's data was already complete from its constructor;
        // otherwise the row stays blank until the item calls updateUI.
        this.updateHandler.sendEmptyMessage(UPDATE_UI);
    }

    public LowerListItem getListItem() {
        return mListItem;
    }

    /**
     * The post argument is not used; every call simply queues UPDATE_UI.
     */
    protected void updateUI(Boolean post) {
        this.updateHandler.sendEmptyMessage(UPDATE_UI);
    }

    private void executeUpdateUI() {
        // An incomplete item leaves whatever is already shown in place, which for a new row is the
        // blank initial state.
        if (mListItem.dataIsComplete()) {
            mViewHolder.seriesName.setText(mListItem.getName());
            mViewHolder.programFormatDisplayTime.setText(mListItem.getDisplayTime());
            mViewHolder.hdImage.setVisibility((mListItem.isHd()) ? View.VISIBLE : View.GONE);
            mViewHolder.newImage.setVisibility((mListItem.isNew()) ? View.VISIBLE : View.GONE);
        }
    }


    public void setInitialState() {
        mViewHolder.seriesName.setText("");
        mViewHolder.programFormatDisplayTime.setText("");
        mViewHolder.hdImage.setVisibility(View.GONE);
        mViewHolder.newImage.setVisibility(View.GONE);
    }


    private void setViewHolder() {
        mViewHolder = new LowerListItemViewHolder();
        mViewHolder.seriesName = (TextView) this.findViewById(R.id.series_option_id);
        mViewHolder.programFormatDisplayTime = (TextView) this.findViewById(R.id.series_option_time);
        mViewHolder.hdImage = (ImageView) this.findViewById(R.id.hd_option_id);
        mViewHolder.newImage = (ImageView) this.findViewById(R.id.new_option_id);
    }


    /**
     * Field initializers run before the constructor body, so this handler exists when the
     * constructor calls setListItem; the default Handler constructor binds it to the looper of the
     * thread that constructs the view.
     */
    LowerListItemViewHandler updateHandler = new LowerListItemViewHandler();

    class LowerListItemViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_UI:
                    executeUpdateUI();
            }
        }
    }

    static class LowerListItemViewHolder {
        TextView seriesName;
        TextView programFormatDisplayTime;
        ImageView hdImage;
        ImageView newImage;
    }
}
