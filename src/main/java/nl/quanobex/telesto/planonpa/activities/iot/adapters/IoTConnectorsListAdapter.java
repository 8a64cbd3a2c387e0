/*
 * Shows each SensorDefinitionRenderModel as a row from iot_connectors_item with its connector code
 * and sensor definition name, using fallback strings when either is null or empty. getView
 * inflates a row only when the list hands over no recycled view. It caches the row's two text
 * views in a ViewHolder stored as the view's tag and reads that holder back for recycled rows.
 */
package nl.quanobex.telesto.planonpa.activities.iot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.webservice.IoT.api.model.SensorDefinitionRenderModel;

@SuppressWarnings("unchecked")
public class IoTConnectorsListAdapter extends ArrayAdapter<SensorDefinitionRenderModel>
{

    private static class ViewHolder
    {
        TextView sensorName;
        TextView connectorName;
        ImageView icon;
    }

    public IoTConnectorsListAdapter(Context context, List<SensorDefinitionRenderModel> items)
    {
        // getView inflates its own layout, so rows do not use the simple_list_item_1 resource
        // given here.
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SensorDefinitionRenderModel item = getItem(position);
        ViewHolder viewHolder;

        // A null convertView means no row is available for reuse, so one is built and its lookups
        // are done once here.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.iot_connectors_item, parent, false);

            viewHolder.sensorName = (TextView) convertView.findViewById(R.id.sensorTypeName);
            viewHolder.connectorName = (TextView) convertView.findViewById(R.id.connectorName);

            convertView.setTag(viewHolder);
        }
        else
        {
            // A recycled row was built by the branch above, so its tag is always a ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // When the item or its definition is null, neither text is set, and a recycled row keeps
        // the texts of the item it showed before.
        if (item != null && item.getDefinition() != null)
        {
            // A null or empty point code shows the unknown-connector string, so the field is never
            // left blank.
            if (item.getPoint().getCode() != null && !item.getPoint().getCode().equals(""))
            {
                viewHolder.connectorName.setText(item.getPoint().getCode());
            }
            else
            {
                viewHolder.connectorName.setText(R.string.text_unknown_connector);
            }

            // The name falls back the same way, to the generic unknown string.
            if (item.getDefinition().getName() != null && !item.getDefinition().getName().equals(""))
            {
                viewHolder.sensorName.setText(item.getDefinition().getName());
            }
            else
            {
                viewHolder.sensorName.setText(R.string.text_unknown);
            }

        }

        return convertView;
    }
}
