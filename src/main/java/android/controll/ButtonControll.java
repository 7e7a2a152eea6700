package android.controll;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A button widget that added in the application
 * @see android.controll.EditTextControll
 *
 */
public class ButtonControll extends Button {

    /**
     * Constructor
     * <p/>@param context the application context
     * <p/>@param value the value of the button
     * <p/>@param params the layout parameters of the button, may be null
     * <p/>@param selectorId the drawable resource used as background
     */
    public ButtonControll(Context context, String value, LinearLayout.LayoutParams params, int selectorId) {
        super(context);
        setText(value);
        setTextSize(17);
        setTextColor(context.getResources().getColor(android.R.color.white));
        setBackgroundDrawable(context.getResources().getDrawable(selectorId));
        if (params != null) {
            setLayoutParams(params);
        }
    }

    /* layout of parent class */
    /**
     * Set the layout parameter for this view
     *
     * @param params the layout parameter for the widget
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    /**
     * Change the text color, size, style, hint color, and highlight color from the
     * specified TextAppearance resource.
     *
     * @param context the application context
     * @param resid the TextAppearance resource
     */
    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(d);
    }

    @Override
    public void setDrawingCacheBackgroundColor(int color) {
        super.setDrawingCacheBackgroundColor(color);
    }

}
