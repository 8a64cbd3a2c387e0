/*
 * Shows a clear icon at the right end of an EditText while it holds text, and empties the field
 * when that icon is tapped. The icon is the right compound drawable set in the layout, or else a
 * default selector. onTextChanged toggles the icon, and onMeasure resizes it to a square as tall
 * as the content area.
 */
package nl.quanobex.telesto.planonpa.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import nl.quanobex.telesto.planonpa.R;

public class ClearableEditText extends EditText {
	private Drawable clearDrawable;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Skipped in the layout editor preview, which leaves clearDrawable null there.
		if (!isInEditMode()) {
			clearDrawable = getCompoundDrawables()[2];
			if (clearDrawable == null) {
				clearDrawable = getResources().getDrawable(
					R.drawable.btn_clear_textfield_selector);
			}
			clearDrawable.setBounds(0, 0, 40, 40);

			setClearIconVisible(!TextUtils.isEmpty(getText()));
		}
	}

	private void setClearIconVisible(boolean visible) {
		Drawable x = visible ? clearDrawable : null;
		// Only the right slot changes; the left, top and bottom drawables are passed back
		// unchanged.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (!isInEditMode()) {
			int dimen = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			clearDrawable.setBounds(0, 0, dimen, dimen); // size fixed to heigth for aspect
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int count) {
		super.onTextChanged(text, start, before, count);
		setClearIconVisible(!TextUtils.isEmpty(text));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCompoundDrawables()[2] != null) {
			// Any touch to the right of the icon's left edge (width minus right padding minus icon
			// width) counts as a tap on the icon.
			boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getBounds().width());
			if (tappedX) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText(new String());
				}
				// Returning true for the down event as well keeps the gesture here, so the up
				// event arrives and clears the text.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
