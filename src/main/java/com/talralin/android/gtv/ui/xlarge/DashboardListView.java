/*
 * Abstract base for a dashboard pane that shows a list beside a DashboardItemInfoView. The
 * constructor inflates the layout and adds a loading view; the list is wired up only on the first
 * setSelected(true), which also calls the subclass's fetchData once. Subclasses supply data
 * loading, adapter population and periodic refresh, and switch between the loading view and the
 * content with showLoadingImage and hideLoadingImage. Key presses and clicks go to the owning
 * Dashboard, which calls back into the move and page methods; mCurrentItem tracks the selected
 * row, and moveList keeps it and the ListView in step.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talralin.android.gtv.R;
import com.talralin.android.logging.Logger;

import java.util.List;
import java.util.TimerTask;

public abstract class DashboardListView<T> extends RelativeLayout implements View.OnKeyListener, AdapterView.OnItemClickListener,  DashboardItemInterface {

    private static String LOG_TAG = DashboardListView.class.getName();

    protected static final int MIN_ROWS_TO_DISPLAY = 15;
    protected static final int MAX_ROWS_TO_FETCH = 64;

    protected ListView mListView;
    protected DashboardItemInfoView mDashboardItemInfoView;

    protected Dashboard mDashboard;

    /**
     * Guards the one-time list setup in setSelected.
     */
    private boolean hasLoaded = false;

    /**
     * Index of the selected real item, starting at 0; the methods here change it only through
     * moveList.
     */
    public int mCurrentItem = 0;

    private View mLoadingView;

    protected DashboardListViewAdapter mAdapter;

    protected TimerTask refreshDataTask;

    public DashboardListView(Dashboard dashboard) {
        super(dashboard);
        mDashboard = dashboard;
        LayoutInflater inflater = (LayoutInflater) mDashboard.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gtv_dashboard_list_view, this);

        // Inflated without a parent and added last, so it sits above the list content in this
        // RelativeLayout.
        mLoadingView = inflater.inflate(R.layout.gtv_loading, null);
        addView(mLoadingView);
    }

    /**
     * Must run before mListView or mDashboardItemInfoView are used, since the loading methods and
     * moveList reach into them.
     */
    private void createListView() {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(10, 20, 0, 10);
        setLayoutParams(layoutParams);

        mListView = (ListView) findViewById(R.id.gtv_dashboardItems);
        // Adding or removing list children animates over 2000 ms.
        LayoutTransition transitioner = new LayoutTransition();
        transitioner.setDuration(2000);
        mListView.setLayoutTransition(transitioner);
        mListView.setOnKeyListener(this);
        mListView.setOnItemClickListener(this);

        mDashboardItemInfoView = (DashboardItemInfoView) findViewById(R.id.gtv_dashboardItemInfo);
        mDashboardItemInfoView.setFocusable(false);

        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Setup and the fetch happen on the first selection only; later selections just change the
        // selected state.
        if (!hasLoaded && selected) {
            createListView();
            fetchData();
            hasLoaded = true;
        }
    }

    protected void showLoadingImage() {

        // Posted to the UI thread, so it also works when called from another thread. It starts the
        // loading background animation and shows only the loading view.
        super.post(new Runnable() {
            @Override
            public void run() {
                View background = mLoadingView.findViewById(R.id.gtv_loadingContainer);

                AnimationDrawable staticAnimation = (AnimationDrawable)background.getBackground();
                staticAnimation.start();

                mListView.setVisibility(GONE);
                mDashboardItemInfoView.setVisibility(GONE);
                mLoadingView.setVisibility(VISIBLE);
            }
        });
    }

    protected void hideLoadingImage() {

        // Posted like showLoadingImage; it stops the animation and shows the list and info panel
        // again.
        super.post(new Runnable() {
            @Override
            public void run() {
                View background = mLoadingView.findViewById(R.id.gtv_loadingContainer);

                AnimationDrawable staticAnimation = (AnimationDrawable)background.getBackground();
                staticAnimation.stop();

                mLoadingView.setVisibility(GONE);
                mListView.setVisibility(VISIBLE);
                mDashboardItemInfoView.setVisibility(VISIBLE);
            }
        });
    }

    protected abstract void populateAdapter(List<T> items);
    protected abstract void fetchData();
    protected abstract void startDataRefresh(long delay);

    public abstract class DashboardListViewAdapter extends ArrayAdapter<T> {
        private List<T> mItems;
        /**
         * Three extra rows are counted after the data.
         */
        private int numFakeItems = 3;

        public DashboardListViewAdapter(Context context, int textViewResourceId, List<T> objects) {
            super(context, textViewResourceId, objects);
            mItems = objects;
        }

        // Reports extra trailing rows beyond the real items
        public int getCount() {
            // A null list reports 0 rows, not 3; 10 items give 13 rows.
            return (mItems != null) ? mItems.size() + numFakeItems : 0;
        }

        public T getItem(int position) {
            // Positions in the trailing rows, or out of range, give null, so a subclass's getView
            // must handle a null item.
            return (mItems != null) && (position >= 0) && (position < mItems.size()) ? mItems.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public List<T> getItems(){
            return mItems;
        }

        /**
         * Refills the ArrayAdapter's own storage and notifies through the outer mAdapter, so this
         * adapter is expected to be mAdapter.
         */
        public void setItems(List<T> items){
            mItems = items;
            super.clear();
            super.addAll(mItems);
            mAdapter.notifyDataSetChanged();
        }

        public abstract View getView(int position, View convertView, ViewGroup parent);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        return mDashboard.onKey(view, keyCode, keyEvent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDashboard.onSelect(view);
    }

    @Override
    public abstract boolean onSelect(View view);

    @Override
    public boolean onRequestFocus(View view) {
        return false;
    }

    @Override
    public void requestFocus(int row, int column) {
        // Only column 0 exists: any other column is logged and ignored, and column 0 goes straight
        // to moveList.
        if(column != 0) {
            Logger.Log.e(LOG_TAG, "Dashboard list View can never have more than one colum.  Ignoring focus requset.");
        }
        else {
            moveList(row);
        }
    }

    @Override
    public boolean onMoveDown(View view) {
        // Stops at the last real item, so the trailing rows are never selected. It returns true
        // even when nothing moves, which consumes the key.
        if (mAdapter != null && mCurrentItem < mAdapter.getItems().size() - 1) {
            int nextPosition = mCurrentItem + 1;
            moveList(nextPosition);
        }
        return true;
    }

    @Override
    public boolean onMoveUp(View view) {
        if (mCurrentItem > 0) {
            int nextPosition = mCurrentItem - 1;
            moveList(nextPosition);
        }
        return true;
    }

    protected void moveList(final int nextPosition) {
        // The same position again posts nothing and skips the redraw.
        if(mCurrentItem == nextPosition) {
            return;
        }
        mCurrentItem = nextPosition;
        // setSelection is posted so it runs later on the UI thread; notifyDataSetChanged lets the
        // rows redraw for the new mCurrentItem.
        post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(nextPosition);
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onMoveLeft(View view) {
        // Returning false leaves horizontal moves to the caller.
        return false;
    }

    @Override
    public boolean onMoveRight(View view) {
        return false;
    }

    @Override
    public boolean onPageUp(View view) {
        boolean isEventHandled = false;
        // Jumps two rows; from row 1 the target -1 is out of range, so it falls back to a single
        // step up. Both branches return true.
        int nextPosition = mCurrentItem - 2;
        if (nextPosition >= 0) {
            moveList(nextPosition);
            isEventHandled = true;
        }
        else {
            isEventHandled = onMoveUp(view);
        }

        return isEventHandled;
    }

    @Override
    public boolean onPageDown(View view) {
        boolean isEventHandled = false;
        // With 10 items, row 5 jumps to 7; from row 7 the target 9 is not below 9, so onMoveDown
        // goes to 8. It needs mAdapter set and returns true either way.
        int nextPosition = mCurrentItem + 2;
        if (nextPosition < mAdapter.getItems().size() - 1) {
            moveList(nextPosition);
            isEventHandled = true;
        }
        else {
            isEventHandled = onMoveDown(view);
        }

        return isEventHandled;
    }
}
