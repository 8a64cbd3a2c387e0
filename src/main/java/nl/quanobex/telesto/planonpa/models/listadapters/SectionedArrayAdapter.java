package nl.quanobex.telesto.planonpa.models.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Sectioned list adapter: every section is a header row followed by its item rows.
 */

public abstract class SectionedArrayAdapter<K, E> extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    // Tracks the sections of the adapter
    private final Map<K, List<E>> sections;

    private final Context context;

    /**
     * Constructor
     *
     * @param context - the context
     */
    public SectionedArrayAdapter(final Context context) {
        this.context = context;
        // LinkedHashMap keeps sections in insertion order, which every position walk below relies
        // on to map flat positions to rows.
        this.sections = new LinkedHashMap<K, List<E>>();
    }

    /**
     * Adds a section
     *
     * @param header - header of section
     * @param items  - items in the section
     */
    public void addSection(K header, List<E> items) {
        // Adding an existing header replaces its items but keeps the section's original place in
        // the order.
        this.sections.put(header, items);
    }

    /**
     * Not all items are enabled (section headers are not)
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * To Clear the data
     */
    public void clear() {
        sections.clear();
    }

    /**
     * To get Context query
     *
     * @return - Context query
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * To get count of adapter
     */
    @Override
    public int getCount() {
        int total = 0;
        // Each section takes one row for its header plus one per item, so an empty section still
        // shows its header.
        for (List<E> section : this.sections.values())
            total += section.size() + 1;
        return total;
    }

    /**
     * To get Header text
     *
     * @param position - position of item
     */
    public K getHeader(int position) {
        // Walks sections in order, subtracting each section's row count; position 0 within a
        // section is its header, so item rows yield null here.
        for (K section : this.sections.keySet()) {
            int size = sections.get(section).size() + 1;

            // Example: sections of 2 and 3 items give rows 0-2 and 3-6; position 3 returns the
            // second header.
            if (position == 0) {
                return section;
            } else if (position < size) {
                return null;
            }

            position -= size;
        }

        return null;
    }

    public abstract View getHeaderView(int position, final View convertView, final ViewGroup parent);

    /**
     * To get Item
     *
     * @param position - position of Item
     */
    @Override
    public E getItem(int position) {
        // Header rows return null, as do positions past the last row.
        for (K section : this.sections.keySet()) {
            List<E> items = sections.get(section);

            int length = items.size() + 1;

            if (position == 0) {
                return null;
            } else if (position < length) {
                return items.get(position - 1);
            }

            position -= length;
        }

        return null;
    }

    /**
     * To get item id
     *
     * @param position - position of item
     * @result - item id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public abstract View getItemView(int position, final View convertView, final ViewGroup parent);


    /**
     * To get view type
     */
    @Override
    public int getItemViewType(int position) {
        // Stays -1 for a position beyond getCount().
        int viewtype = -1;

        for (K header : this.sections.keySet()) {
            int size = sections.get(header).size() + 1;

            if (position == 0) {
                viewtype = TYPE_SECTION_HEADER;
                break;
            } else if (position < size) {
                // Any row that is not a header is type 1, so the adapter has two view types.
                viewtype = SectionedArrayAdapter.TYPE_SECTION_HEADER + 1;
                break;
            }

            position -= size;
        }

        return viewtype;
    }

    /**
     * To get view
     *
     * @param pos-         postion of view
     * @param convertView-View to recycle, if not null
     * @param parent-      The ViewGroup that this view must be attached to
     * @return the header view or the item view for this position
     */
    @Override
    public View getView(int pos, View convertView, final ViewGroup parent) {
        // The unshifted pos is passed on so subclasses receive the flat list position.
        int position = pos;

        for (K section : this.sections.keySet()) {
            List<E> items = sections.get(section);

            int size = items.size() + 1;

            if (position == 0)
                return getHeaderView(pos, convertView, parent);
            else if (position < size)
                return getItemView(pos, convertView, parent);

            position -= size;
        }

        return null;
    }

    /**
     * To check whether an item is enabled
     *
     * @param position- postion of item
     * @return true if the item is not a section header
     */
    @Override
    public boolean isEnabled(int position) {
        // Positions out of range yield -1 and count as enabled.
        return (this.getItemViewType(position) != SectionedArrayAdapter.TYPE_SECTION_HEADER);
    }
}
