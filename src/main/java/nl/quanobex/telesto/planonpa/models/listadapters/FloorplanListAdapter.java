/*
 * Lists rooms under string section headers, reusing the free-room row layout. The
 * SectionedArrayAdapter base routes each position either to getHeaderView or to getItemView. Each
 * row shows the room's title and subtitle from its list display values, and its icon reflects
 * whether the room status is FREE. The id checks on convertView keep header views and row views
 * from being recycled into each other.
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
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.RoomStatus;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;

public class FloorplanListAdapter extends SectionedArrayAdapter<String, SmallRoom>
{
    public FloorplanListAdapter(Context context)
    {
        super(context);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        // Reuse depends on the inflated header having the root id listitem_header. Any other
        // recycled view, or a null one, leads to a fresh inflate.
        if (convertView == null || convertView.getId() != R.id.listitem_header)
        {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.default_list_header, parent, false);
        }

        final TextView title = (TextView)convertView.findViewById(R.id.text1);
        // The header drawing is rebuilt with the fixed color 0xFF999999 and factor 0.8f on every
        // bind, including for reused views.
        convertView.setBackgroundDrawable(
                DrawableUtils.makeHeaderDrawable(getContext(), 0xFF999999, 0.8f));

        final String header = getHeader(position);
        title.setText(header);

        return convertView;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent)
    {
        // This is the inverse of the header test. Only a recycled view without the header id is
        // rebound as a room row.
        if (convertView == null || convertView.getId() == R.id.listitem_header)
        {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            // this view is shared with the free room list
            convertView = inflater.inflate(R.layout.freeroom_listitem, parent, false);
        }

        final ImageView roomStatusIcon = (ImageView)convertView.findViewById(R.id.icon);
        final TextView text1 = (TextView)convertView.findViewById(R.id.text1);
        final TextView text2 = (TextView)convertView.findViewById(R.id.text2);

        // Assumes that both the room and its display values are non-null, since neither is checked
        // before use.
        final SmallRoom room = getItem(position);
        final InformationValue listDisplayValues = room.getListDisplayValues();

        text1.setText(listDisplayValues.title);
        text2.setText(listDisplayValues.subTitle);

        // FREE selects the available icon. Any other status, null included, shows the
        // temporarily-available icon.
        if (room.status == RoomStatus.FREE)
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
