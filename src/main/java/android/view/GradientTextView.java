package android.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text is drawn with a top-to-bottom gradient of its text colour.
 */
public class GradientTextView extends TextView {

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			int color = getCurrentTextColor();
			getPaint().setShader(new LinearGradient(0, 0, 0, getHeight(), color, color & 0x99FFFFFF, Shader.TileMode.CLAMP));
		}
	}
}
