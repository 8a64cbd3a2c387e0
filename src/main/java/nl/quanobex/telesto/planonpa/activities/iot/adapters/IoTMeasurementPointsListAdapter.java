/*
 * Shows an array of MeasurementPoint objects as rows from iot_measurement_points_item, each with a
 * labelled name and a labelled code. getView inflates a row only when no recycled view is given.
 * It caches the two text views in a ViewHolder kept as the row's tag.
 */
package nl.quanobex.telesto.planonpa.activities.iot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.webservice.IoT.api.location.MeasurementPoint;

@SuppressWarnings("unchecked")
public class IoTMeasurementPointsListAdapter extends ArrayAdapter<MeasurementPoint>
{
    private static class ViewHolder
    {
        TextView measurementPointName;
        TextView measurementPointCode;
    }

    public IoTMeasurementPointsListAdapter(Context context, MeasurementPoint[] items)
    {
        // ArrayAdapter wraps the array in a fixed-size list, so add and remove calls on this
        // adapter throw UnsupportedOperationException.
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        MeasurementPoint item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.iot_measurement_points_item, parent, false);

            viewHolder.measurementPointName = (TextView) convertView.findViewById(R.id.measurementPointName);
            viewHolder.measurementPointCode = (TextView) convertView.findViewById(R.id.measurementPointCode);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item sets nothing, so a recycled row keeps its previous texts.
        if (item != null)
        {
            // The label resource is joined to the value with no separator added. With a label
            // "Name: " and name "MP1" this gives "Name: MP1". A null name appends the text "null".
            String text = getContext().getString(R.string.text_measurement_point_name) + item.getName();
            viewHolder.measurementPointName.setText(text);

            text = getContext().getString(R.string.text_measurement_point_code)  + item.getCode();
            viewHolder.measurementPointCode.setText(text);
        }

        return convertView;
    }
}
