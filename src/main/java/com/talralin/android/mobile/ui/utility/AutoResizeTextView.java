package com.talralin.android.mobile.ui.utility;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text that shrinks its text size, down to the minimum size, until the text fits its
 * width. Sizes are in pixels.
 */
public class AutoResizeTextView extends TextView {

	private float mTextSize;
	private float mMinTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The largest size, in pixels, that the text is shown at.
	 */
	@Override
	public void setTextSize(float size) {
		mTextSize = size;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/**
	 * The text never shrinks below this size, in pixels.
	 */
	public void setMinTextSize(float minTextSize) {
		mMinTextSize = minTextSize;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
	}

	private void resizeText(int width) {
		if (width <= 0 || mTextSize <= 0) {
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = mTextSize;
		paint.setTextSize(size);
		while (size > mMinTextSize && paint.measureText(text) > width) {
			size = Math.max(size - 1, mMinTextSize);
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
