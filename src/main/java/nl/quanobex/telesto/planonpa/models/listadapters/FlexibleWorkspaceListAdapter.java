/*
 * Shows flexible workspaces as a sectioned list in which string headers group the workspace rows.
 * The SectionedArrayAdapter base decides whether a position is a header or an item and calls
 * getHeaderView or getItemView. Each row takes its title and subtitle from the workspace's list
 * display values and picks its icon from the room status. Recycled views are checked by view id,
 * so a header view is never reused as a row and a row view is never reused as a header.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspace;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.RoomStatus;

public class FlexibleWorkspaceListAdapter extends SectionedArrayAdapter<String, FlexibleWorkspace>
{
    public FlexibleWorkspaceListAdapter(Context context)
    {
        super(context);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        // Reuse depends on the header layout's root having the id listitem_header. If it had any
        // other id, a new header would be inflated on every call.
        if (convertView == null || convertView.getId() != R.id.listitem_header)
        {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.default_list_header, parent, false);
        }

        TextView title = (TextView)convertView.findViewById(R.id.text1);
        // The header background is rebuilt on every call, with a fixed opaque gray (0xFF999999)
        // and a factor of 0.8f.
        convertView.setBackgroundDrawable(
                DrawableUtils.makeHeaderDrawable(getContext(), 0xFF999999, 0.8f));

        final String header = getHeader(position);
        title.setText(header);

        return convertView;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent)
    {
        // This mirrors the header check. Any recycled view carrying the header id is replaced, so
        // a row never ends up bound to header widgets.
        if (convertView == null || convertView.getId() == R.id.listitem_header)
        {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.freeroom_listitem, parent, false);
        }

        final ImageView roomStatusIcon = (ImageView)convertView.findViewById(R.id.icon);
        final TextView text1 = (TextView)convertView.findViewById(R.id.text1);
        final TextView text2 = (TextView)convertView.findViewById(R.id.text2);

        // The view needs a non-null workspace whose list display values are present, because both
        // are dereferenced without a check.
        final FlexibleWorkspace flexibleWorkspace = getItem(position);
        final InformationValue listDisplayValues = flexibleWorkspace.getListDisplayValues();

        text1.setText(listDisplayValues.title);
        text2.setText(listDisplayValues.subTitle);

        // Only FREE gets the available icon. Every other status, including null, falls to the
        // temporarily-available icon.
        if (flexibleWorkspace.status == RoomStatus.FREE)
        {
            roomStatusIcon.setImageResource(R.drawable.ic_room_available);
        }
        else
        {
            roomStatusIcon.setImageResource(R.drawable.ic_room_temp_available);
        }

        return convertView;
    }
}
