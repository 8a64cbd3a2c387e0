/*
 * Places children into a fixed grid of columns × rows equal cells, filling each row from left to
 * right. onMeasure divides the space inside the padding, less the spacing between cells, into one
 * cell size and stores it in maxChildWidth and maxChildHeight. onLayout then reads those stored
 * values, so each setter requests a new layout. Children marked GONE take no cell, and children
 * beyond columns × rows are not laid out.
 */
package nl.quanobex.telesto.planonpa.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GridLayout extends ViewGroup {
	private boolean isSquare = false;
	private float horizontalSpacing = 0;
	/**
	 * Cell size from the last onMeasure; onLayout positions every child from these values.
	 */
	private float maxChildHeight = 0;
	private float maxChildWidth = 0;
	private float verticalSpacing = 0;
	/**
	 * Both counts start at zero, and while either is zero, onLayout places no child.
	 */
	private int columns = 0;
	private int rows = 0;

	public GridLayout(Context context) {
		super(context);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// attrs are not read, so margins declared in XML are not applied and children start with
		// zero margins.
		return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cLeft;
		int cTop;
		int col = 0;
		int row = 0;
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int itemCount = getChildCount();

		int maxItemCount = columns*rows;
		int count = 0;

		// count stops placement once columns × rows visible children have been laid out.
		for (int i = 0; i < itemCount && count < maxItemCount; i++) {
			View c = getChildAt(i);
			if (c.getVisibility() != GONE) {
				// Cell bounds for the current grid position
				cLeft = Math.round(left + col * horizontalSpacing + col * maxChildWidth);
				int cRight = Math.round(cLeft + maxChildWidth);
				cTop = Math.round(top + row * verticalSpacing + row * maxChildHeight);
				int cBottom = Math.round(cTop + maxChildHeight);

				MarginLayoutParams params = (MarginLayoutParams) c.getLayoutParams();

				// The child fills its cell minus its margins, whatever size it measured itself at.
				int childLeft = cLeft + params.leftMargin;
				int childRight = cRight - params.rightMargin;

				int childTop = cTop + params.topMargin;
				int childBottom = cBottom - params.bottomMargin;

				c.layout(childLeft, childTop, childRight, childBottom);

				col++;

				count++;
				if (col >= columns) {
					col = 0;
					row++;
				}
			}
		}
	} // end onLayout


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width;
		int height;
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);


		if (isSquare) {
			ViewGroup.LayoutParams params = getLayoutParams();
			// MATCH_PARENT and fixed sizes both count as exact; only WRAP_CONTENT marks an axis as
			// free.
			boolean isWidthExactly = params.width != ViewGroup.LayoutParams.WRAP_CONTENT;
			boolean isHeightExactly = params.height != ViewGroup.LayoutParams.WRAP_CONTENT;

			// Exactly one axis must be WRAP_CONTENT; that axis then copies the other axis's size
			// and spec.
			if (isWidthExactly == isHeightExactly) {
				throw new IllegalArgumentException("Square layout must be constraint to one axis");
			}

			if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
				widthSize = heightSize;
				widthMeasureSpec = heightMeasureSpec;
			} else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				heightSize = widthSize;
				heightMeasureSpec = widthMeasureSpec;
			}
		}

		float maxChildHeight;
		float maxChildWidth;

		width = widthSize - (left + right);
		height = heightSize - (top + bottom);

		float widthPadding = horizontalSpacing * (columns - 1);
		// Example: 400 px wide, padding 10 + 10, 3 columns, spacing 10 gives (380 − 20) / 3 = 120
		// px per cell. A zero count makes this float division yield infinity or NaN rather than
		// throw.
		maxChildWidth = (width - widthPadding)/columns;

		float heightPadding = verticalSpacing * (rows - 1);
		maxChildHeight = (height - heightPadding)/rows;

		this.maxChildWidth = maxChildWidth;
		this.maxChildHeight = maxChildHeight;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// AT_MOST lets children measure smaller than a cell, but onLayout still stretches
				// them to the full cell.
				child.measure(MeasureSpec.makeMeasureSpec(Math.round(maxChildWidth), MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(Math.round(maxChildHeight), MeasureSpec.AT_MOST));

			}
		}

		// resolve measures
		setMeasuredDimension(resolveSize(width + left + right, widthMeasureSpec),
				resolveSize(height + top + bottom, heightMeasureSpec));
	}

	public void setColumns(int columns) {
		this.columns = columns;
		requestLayout();
	}

	public void setHorizontalSpacing(float spacing) {
		horizontalSpacing = spacing;
		requestLayout();
	}

	public void setIsSquare(boolean isSquare) {
		this.isSquare = isSquare;
		requestLayout();
	}

	public void setRows(int rows) {
		this.rows = rows;
		requestLayout();
	}

	public void setVerticalSpacing(float spacing) {
		verticalSpacing = spacing;
		requestLayout();
	}
}
