/*
 * Serves a caller-managed list of ready-made page views to a ViewPager. The adapter never inflates
 * anything itself; instantiateItem attaches the stored view at the requested index, and
 * destroyItem only detaches it from the container. The pager is never notified of changes here, so
 * after addView, removeView or clear the caller has to call notifyDataSetChanged.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DefaultPagerAdapter extends PagerAdapter
{
    private final List<View> viewList = new ArrayList<View>();

    public void addView(View view)
    {
        viewList.add(view);
    }

    public void clear()
    {
        viewList.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Detaches the view but keeps it in viewList, so a later instantiateItem for the same
        // position can attach the same view again.
        container.removeView((View)object);
    }

    @Override
    public int getCount()
    {
        return viewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The position must be within viewList; otherwise get throws IndexOutOfBoundsException.
        final View pageView = viewList.get(position);
        container.addView(pageView);
        return pageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Each page key is the view itself, so a plain identity comparison is enough.
        return view == object;
    }

    /**
     * Removes the first occurrence only. A view that is not in the list is ignored.
     */
    public void removeView(View view)
    {
        if (viewList.contains(view))
        {
            viewList.remove(view);
        }
    }
}
