/*
 * Callbacks for dashboard navigation moves and refresh, each returning a boolean.
 */
package com.talralin.android.gtv.ui.xlarge;

public interface DashboardItemListener {
    public boolean onMoveLeft();
    public boolean onMoveRight();
    public boolean onMoveUp();
    public boolean onMoveDown();
    public boolean onRefreshed();
}
