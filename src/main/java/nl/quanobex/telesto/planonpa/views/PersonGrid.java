/*
 * Lays children out in a grid of three columns of equal cells, 3 pixels apart. onMeasure takes the
 * cell width from the available width and makes the cell height 1.33 times that. It measures every
 * child to exactly that size and stores the height in childHeight. onLayout then uses childHeight
 * as the row step, so layout depends on a preceding measure.
 */
package nl.quanobex.telesto.planonpa.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PersonGrid extends ViewGroup {

    private final int horizontalSpacing = 3;
    private final int numColumns = 3;
    private final int verticalSpacing = 3;
    private int childHeight = 0;



    public PersonGrid(Context context) {
        super(context);
    }

    public PersonGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * All three factory methods give children MarginLayoutParams, whether they are added without
     * params, inflated from attributes or converted from other params.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int yOffset = 0;
        // one extra row; positions past the last child return null and are skipped
        int rows = (int) Math.ceil((getChildCount()/(float)numColumns)) + 1;

        for (int row = 0; row < rows; ++row) {
            int xOffset = 0;
            for (int col = 0; col < numColumns; ++col) {
                View child = getChildAt(row*numColumns+col);
                if (child != null) {
                    child.layout(xOffset, yOffset, xOffset+child.getMeasuredWidth(), yOffset+child.getMeasuredHeight());
                    if (col + 1 != numColumns)
                        xOffset += child.getMeasuredWidth()+horizontalSpacing;
                }
            }
            yOffset += childHeight+verticalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Example: width 300 gives childWidth (300 - 6) / 3 = 98 and childHeight (int) (98 * 1.33)
        // = 130. With 7 children, rows = 3 and height = 3 * 130 + 2 * 3 = 396. With no children,
        // the height from the spec is kept.
        int childWidth = (width-horizontalSpacing*(numColumns-1))/numColumns;
        childHeight = (int)(childWidth*1.33f);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);

            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }

        int rows = (int) Math.ceil((childCount/(float)numColumns));
        if (childCount > 0)
            height = rows*childHeight+(rows-1)*verticalSpacing;

        setMeasuredDimension(width, height);
    }
}
