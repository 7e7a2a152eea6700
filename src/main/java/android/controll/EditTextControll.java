package android.controll;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talralin.android.widgets.R;

/**
 * A EditText widget that added in the application
 * 
 * @see android.controll.ButtonControll
 */
public class EditTextControll extends EditText {

	private int _objectWidth, _objectHeight;
	private LinearLayout.LayoutParams layoutParams;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the application context
	 * @param bPassword
	 *            if this EditText is a password input
	 */
	public EditTextControll(Context context, int width, int height,
			boolean bPassword) {
		super(context);
		setWidth(width);
		setHeight(height);
		this.setPassword(bPassword);
		layout();
		setTypeface(Typeface.DEFAULT_BOLD);
		setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.edittext_selector));

		setLayoutParams(layoutParams);
	}

	/**
	 * 设置布局参数
	 */
	private void layout() {
		layoutParams = new LinearLayout.LayoutParams(_objectWidth, _objectHeight);
	}

	/* layout of parent class */
	/**
	 * Set the id of the EditText
	 * 
	 * @param id
	 *            the id of the Textbox
	 */
	@Override
	public void setId(int id) {
		super.setId(id);
	}

	/**
	 * Set the background of a view
	 * 
	 * @param d
	 *            the background drawable
	 */
	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
	}

	/**
	 * Gets the text of a view
	 * 
	 * @return the value of the EditText
	 */
	@Override
	public Editable getText() {
		return super.getText();
	}

	// only stored; applied through the layout parameters
	@Override
	public void setWidth(int widhtVal) {
		_objectWidth = widhtVal;
	}

	@Override
	public void setHeight(int HeightVal) {
		_objectHeight = HeightVal;
	}

	/**
	 * Set the view has password type
	 * 
	 * @param bPassword
	 *            password or not
	 */
	public void setPassword(boolean bPassword) {
		if (bPassword) {

			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

}
