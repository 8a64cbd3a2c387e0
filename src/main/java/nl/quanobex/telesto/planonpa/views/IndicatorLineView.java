package nl.quanobex.telesto.planonpa.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Thin line under a {@link ViewPager} that shows which page is visible: the line is divided in
 * one segment per page and the segment of the current page is drawn, following the pager while
 * it scrolls. It also tells its {@link OnPageChangedListener} which page got selected, whether or
 * not the view itself is on screen.
 */
public class IndicatorLineView extends View {

    private final Paint paint;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPage = position;
            pageOffset = positionOffset;
            showLine();
        }

        @Override
        public void onPageSelected(int position) {
            // Also set here, since a pager that is not laid out reports no scrolling.
            currentPage = position;
            pageOffset = 0;
            showLine();
            if (onPageChangedListener != null) {
                onPageChangedListener.onPageChanged(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f);
        }
    };

    private ViewPager viewPager;
    private OnPageChangedListener onPageChangedListener;
    private int currentPage = 0;
    private float pageOffset = 0;
    /**
     * Milliseconds after the last page movement before the line fades out; negative never fades.
     */
    private int fadeOutDelay = -1;

    /**
     * Creates an indicator drawn in the given color.
     *
     * @param context The Context the view is running in.
     * @param color   The color of the line, as an ARGB int.
     */
    public IndicatorLineView(Context context, int color) {
        super(context);
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the line and, with a fade out delay set, schedules it to fade.
     */
    private void showLine() {
        removeCallbacks(fadeOut);
        animate().cancel();
        setAlpha(1f);
        if (fadeOutDelay >= 0) {
            postDelayed(fadeOut, fadeOutDelay);
        }
        invalidate();
    }

    /**
     * Follows the given pager; setting the same pager again has no effect.
     *
     * @param pager The pager to follow.
     */
    public void setViewPager(ViewPager pager) {
        if (pager == viewPager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            currentPage = viewPager.getCurrentItem();
            pageOffset = 0;
        }
        invalidate();
    }

    /**
     * Sets how long the line stays visible after the last page movement.
     *
     * @param delay Delay in milliseconds; -1 (any negative value) keeps the line visible.
     */
    public void setFadeOutDelay(int delay) {
        fadeOutDelay = delay;
        showLine();
    }

    /**
     * Sets the page the line starts at, without telling the listener.
     *
     * @param page The current page index.
     */
    public void setCurrentStartPage(int page) {
        currentPage = page;
        pageOffset = 0;
        invalidate();
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        onPageChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null) {
            return;
        }
        final PagerAdapter adapter = viewPager.getAdapter();
        final int pageCount = adapter != null ? adapter.getCount() : 0;
        if (pageCount <= 0) {
            return;
        }
        final float segmentWidth = (float) getWidth() / pageCount;
        final float left = (currentPage + pageOffset) * segmentWidth;
        canvas.drawRect(left, 0, left + segmentWidth, getHeight(), paint);
    }

    /**
     * Implemented by anyone who wants to know which page of the pager got selected.
     */
    public interface OnPageChangedListener {
        /**
         * Called when a page becomes the selected page.
         *
         * @param position Index of the newly selected page.
         */
        void onPageChanged(int position);
    }
}
