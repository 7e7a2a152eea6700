/*
 * Pairs a tab button with its content panel and forwards navigation keys to the panel when the
 * panel implements InputKeyInterface itself. MetaDataActivity holds a list of these and handles
 * left and right to switch between them.
 */
package com.talralin.android.gtv.ui.xlarge;

import android.view.View;

import com.talralin.android.utility.InputKeyInterface;

public class MetaView implements InputKeyInterface
{

    private MetaButtonView buttonView;
    private View           metaView;

    public MetaView(MetaButtonView button, View view)
    {
        buttonView = button;
        metaView = view;
    }

    public MetaButtonView getButtonView()
    {
        return buttonView;
    }

    public View getMetaView()
    {
        return metaView;
    }

    /**
     * Select, focus, up and down reach the panel only if it implements InputKeyInterface;
     * otherwise they report unhandled.
     */
    public boolean onSelect(View view)
    {
        return (metaView != null && metaView instanceof InputKeyInterface) ? ((InputKeyInterface) metaView)
                .onSelect(view) : false;
    }

    public boolean onRequestFocus(View view)
    {
        return (metaView != null && metaView instanceof InputKeyInterface) ? ((InputKeyInterface) metaView)
                .onRequestFocus(view) : false;
    }

    public boolean onMoveDown(View view)
    {
        return (metaView != null && metaView instanceof InputKeyInterface) ? ((InputKeyInterface) metaView)
                .onMoveDown(view) : false;
    }

    public boolean onMoveUp(View view)
    {
        return (metaView != null && metaView instanceof InputKeyInterface) ? ((InputKeyInterface) metaView)
                .onMoveUp(view) : false;
    }

    /**
     * Left and right are reported as used but do nothing here, because tab switching is done in
     * the activity.
     */
    public boolean onMoveLeft(View view)
    {
        return true;
    }

    public boolean onMoveRight(View view)
    {
        return true;
    }

    @Override
    public boolean onPageUp(View view)
    {
        return false;
    }

    @Override
    public boolean onPageDown(View view)
    {
        return false;
    }

}
