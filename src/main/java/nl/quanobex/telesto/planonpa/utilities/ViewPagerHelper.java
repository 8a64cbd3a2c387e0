/*
 * Builds a ViewPager backed by a DefaultPagerAdapter that fills the height a vertical LinearLayout
 * leaves over, with an indicator line underneath. Pages are appended with addPage or
 * addPageWithLoadingScreen. The second wraps the page with a spinner and records both under a
 * caller-chosen index, so showLoadingScreen and hideLoadingScreen can swap them later.
 * addViewPagerToLayout should run after the pages are added, because it uses the page count to
 * decide whether to show the indicator. It also stores the container that hideViewPager and
 * showViewPager toggle.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.models.listadapters.DefaultPagerAdapter;
import nl.quanobex.telesto.planonpa.views.IndicatorLineView;

/**
 * ViewPagerHelper easys the use of a viewpager within a normal linearlayout
 */
public class ViewPagerHelper {

    public final ViewPager viewPager;
    /**
     * Spinner layouts keyed by the index passed to addPageWithLoadingScreen, which need not match
     * the adapter position. viewMap holds the matching page under the same key, and the two maps
     * are always filled together.
     */
    private final SparseArray<View> loadingScreenMap;
    private final SparseArray<View> viewMap;
    public IndicatorLineView indicator;
    private final DefaultPagerAdapter adapter;
    private final Context context;
    /**
     * Set only by addViewPagerToLayout, so hideViewPager and showViewPager do nothing before that
     * call.
     */
    private LinearLayout pagerContainer;

    public ViewPagerHelper(Context context) {
        this.context = context;
        viewPager = new ViewPager(context);
        LinearLayout.LayoutParams vpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the pager take whatever height the indicator leaves in the vertical
        // container.
        vpParams.weight = 1;
        viewPager.setLayoutParams(vpParams);
        adapter = new DefaultPagerAdapter();
        viewPager.setAdapter(adapter);
        loadingScreenMap = new SparseArray<>();
        viewMap = new SparseArray<>();
    }

    public void addPage(View view) {
        adapter.addView(view);
    }

    /**
     * Appends one page built as a LinearLayout holding the spinner and the view, both full size.
     * Because the view starts GONE, only the spinner is laid out. A repeated index overwrites the
     * map entries, so the older page stays in the adapter but can no longer be toggled.
     */
    public void addPageWithLoadingScreen(int index, View view) {
        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(bParams);

        LinearLayout loadingScreen = new LinearLayout(context);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        loadingScreen.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        loadingScreen.setLayoutParams(lParams);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        loadingScreen.addView(progressBar);
        loadingScreen.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        view.setVisibility(View.GONE);

        ll.addView(loadingScreen);
        ll.addView(view);

        adapter.addView(ll);

        loadingScreenMap.put(index, loadingScreen);
        viewMap.put(index, view);
    }

    public void addViewPagerToLayout(LinearLayout containingView) {
        // Drops any existing children of the container before the pager goes in.
        containingView.removeAllViews();
        this.pagerContainer = containingView;

        ViewGroup.LayoutParams iParams;
        int indicatorHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());

        containingView.setOrientation(LinearLayout.VERTICAL);
        indicator = new IndicatorLineView(context, context.getResources().getColor(R.color.viewPagerIndicatorColor));
        indicator.setViewPager(viewPager);
        indicator.setFadeOutDelay(- 1);
        iParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, indicatorHeight);
        indicator.setLayoutParams(iParams);
        indicator.setCurrentStartPage(viewPager.getCurrentItem());

        containingView.addView(viewPager);
        // With zero or one page there is no indicator, and pages added afterwards do not add one.
        if (adapter.getCount() > 1) {
            containingView.addView(indicator);
        }

        viewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Does nothing for an index without a loading screen. For an index that has one, the page view
     * is always present under the same key.
     */
    public void hideLoadingScreen(int index) {
        if (loadingScreenMap.get(index) != null) {
            loadingScreenMap.get(index).setVisibility(View.GONE);
            viewMap.get(index).setVisibility(View.VISIBLE);
        }
    }

    public void hideViewPager() {
        if (pagerContainer != null) {
            pagerContainer.setVisibility(View.GONE);
        }
    }

    public void setCurrentPage(int page) {
        // Negative pages are clamped to 0, so -3 selects the first page. The indicator gets the
        // same page so it stays in step.
        page = Math.max(0, page);
        if (viewPager != null) {
            viewPager.setCurrentItem(page);
        }
        if (indicator != null) {
            indicator.setCurrentStartPage(page);
        }
    }

    public void showLoadingScreen(int index) {
        if (loadingScreenMap.get(index) != null) {
            loadingScreenMap.get(index).setVisibility(View.VISIBLE);
            viewMap.get(index).setVisibility(View.GONE);
        }
    }

    /**
     * pagerContainer and indicator are assigned together in addViewPagerToLayout, so indicator is
     * non-null here. The pager is reattached to it before the container becomes visible.
     */
    public void showViewPager() {
        if (pagerContainer != null) {
            indicator.setViewPager(viewPager);
            pagerContainer.setVisibility(View.VISIBLE);
        }
    }
}
