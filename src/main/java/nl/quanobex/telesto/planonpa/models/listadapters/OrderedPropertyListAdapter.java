/*
 * Presents an OrderedPropertyList as one flat list: the most recent properties first, then a thin
 * divider row, then the rest. getCount adds a row for the divider only when there are properties
 * beyond the most recent ones. getTruePosition maps list rows back to property indices. getView
 * builds dividers as plain Views tagged ViewType.Divider and text rows from the platform
 * simple_list_item_1 layout tagged ViewType.View. It swaps a recycled view whenever the view's tag
 * does not match the row.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import nl.quanobex.telesto.planonpa.models.OrderedPropertyList;
import nl.quanobex.telesto.webservice.api.model.SmallProperty;

public class OrderedPropertyListAdapter extends BaseAdapter {
    /**
     * Stored as each row's tag so getView can tell whether a recycled view fits the row.
     */
    private enum ViewType {
        Divider,
        View
    }

    private final OrderedPropertyList list;
    private final Context context;

    public OrderedPropertyListAdapter(Context context, OrderedPropertyList list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        if (list == null) {
            return 0;
        }

        // For example, 10 properties with 3 most recent give 11 rows. With 3 properties that are
        // all most recent, there is no divider and there are 3 rows.
        return  (list.getCount() > list.getMostRecentCount() ? 1 : 0) + list.getCount();
    }

    @Override
    public SmallProperty getItem(int position) {
        return list.getProperty(getTruePosition(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the property index, so rows after the divider get ids one lower than their
        // positions.
        return getTruePosition(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The divider sits at the position equal to the most recent count, between the two
            // groups.
            if (position == list.getMostRecentCount()) {
                convertView = new View(context);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 2));
                convertView.setBackgroundColor(Color.BLUE);
                convertView.setTag(ViewType.Divider);
            } else {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
                convertView.setTag(ViewType.View);
            }
        } else {
            final ViewType type = (ViewType) convertView.getTag();

            // A recycled view is replaced only when its kind differs from what the row needs; a
            // matching view is reused.
            if (position == list.getMostRecentCount() && type != ViewType.Divider) {
                convertView = new View(context);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics())));
                convertView.setBackgroundResource(android.R.color.holo_blue_light);
                convertView.setTag(ViewType.Divider);
            } else if (position != list.getMostRecentCount() && type == ViewType.Divider) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
                convertView.setTag(ViewType.View);
            }
        }

        // Divider rows carry no text and are returned as built.
        if ((ViewType) convertView.getTag() == ViewType.View) {
            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);

            text1.setText(getItem(position).name);
        }

        return convertView;
    }

    /**
     * Maps a list position to the property index, skipping the divider row
     */
    public int getTruePosition(int position) {
        // For example, with 3 most recent, rows 0 to 2 map to properties 0 to 2, row 3 is the
        // divider, and row 4 maps to property 3.
        return  position > list.getMostRecentCount() ? position - 1 : position;
    }
}
