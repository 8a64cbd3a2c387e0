/*
 * Places ready-built HomeButton views in a grid. Each item is already a View, so getView returns
 * it directly; it ignores convertView and inflates nothing, which is why the constructor passes
 * resource id 0.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import nl.quanobex.telesto.planonpa.views.HomeButton;

public class HomeGridAdapter extends ArrayAdapter<HomeButton>
{
    public HomeGridAdapter(Context context)
    {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Returns the stored button itself, so each position always shows the same view instance.
        return getItem(position);
    }
}
