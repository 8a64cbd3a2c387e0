/*
 * Shows a list of SensorModel objects as rows from iot_sensor_item, with a sensor name, a device
 * EUI and an app key. Each row's text views are looked up once and cached in a ViewHolder held as
 * the view's tag. Recycled rows reuse that holder.
 */
package nl.quanobex.telesto.planonpa.activities.iot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.webservice.IoT.api.location.SensorModel;

@SuppressWarnings({"unchecked", "unused"})
public class IoTSensorsListAdapter extends ArrayAdapter<SensorModel>
{
    // Placeholder name for list entries that are null.
    private static final String NO_SENSOR_TEXT = "< empty >";

    private static class ViewHolder
    {
        TextView sensorName;
        TextView devEUI;
        TextView appkey;
    }

    public IoTSensorsListAdapter(Context context, List<SensorModel> items)
    {
        // The same layout that getView inflates is passed here.
        super(context, R.layout.iot_sensor_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SensorModel item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.iot_sensor_item, parent, false);

            // The view with id sensorType feeds the sensorName field.
            viewHolder.sensorName = (TextView) convertView.findViewById(R.id.sensorType);
            viewHolder.devEUI = (TextView) convertView.findViewById(R.id.sensorDevEUI);
            viewHolder.appkey = (TextView) convertView.findViewById(R.id.sensorAppkey);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // For a null item the name shows a placeholder and the EUI and key texts are cleared.
        if (item == null)
        {
            viewHolder.sensorName.setText(NO_SENSOR_TEXT);
            viewHolder.devEUI.setText("");
            viewHolder.appkey.setText("");
        }
        else
        {
            // The name, EUI and key come from the model's customFive, customTwo and customThree
            // fields in that order. All three texts are set on every call, so a recycled row shows
            // nothing left over from its earlier item.
            viewHolder.sensorName.setText(item.customFive);
            viewHolder.devEUI.setText(item.customTwo);
            viewHolder.appkey.setText(item.customThree);
        }

        return convertView;
    }
}
