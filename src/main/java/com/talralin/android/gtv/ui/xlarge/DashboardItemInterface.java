/*
 * Dashboard item contract: key handling plus focus by row/column and refresh.
 */
package com.talralin.android.gtv.ui.xlarge;

import com.talralin.android.utility.InputKeyInterface;

public interface DashboardItemInterface extends InputKeyInterface {
    public void requestFocus(int row, int column);

    void refresh();
}
