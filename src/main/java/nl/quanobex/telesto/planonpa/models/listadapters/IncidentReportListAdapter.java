/*
 * Lists incident report actions as rows made of a subtitle and an icon. Adding an item also starts
 * loading that item's icon, at 60 by 60. A bitmap already present in ImageCacheUtils is stored at
 * once; otherwise an ImageTask fetches it and stores the result or a default image. getView and
 * getIcon read the icons from imageMap, keyed by the icon's uniqueID, so rows whose icon has not
 * arrived yet show no image.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.models.IActionReportListAdapter;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.async.IResultHandler;

public class IncidentReportListAdapter extends ArrayAdapter<ActionDetails>
        implements IActionReportListAdapter
{
    /**
     * Maps the icon uniqueID to its bitmap. Items that share an icon id share one entry, and the
     * later store replaces the earlier one.
     */
    private final HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();

    public IncidentReportListAdapter(Context context)
    {
        super(context, 0);
    }

    /**
     * Every add triggers an icon lookup, even when imageMap already holds that icon.
     */
    @Override
    public void add(ActionDetails object)
    {
        super.add(object);

        downloadIcon(object);


    }

    public void downloadIcon(ActionDetails object)
    {
        final IconInformation iconInfo = object.getListDisplayValues().imageKey;

        if (iconInfo != null)
        {
            // Both the cache lookup and the task request the size 60 by 60, so cached and
            // downloaded icons match.
            final Bitmap bitmap = ImageCacheUtils.getCachedImage(getContext(), iconInfo, 60, 60);

            if (bitmap != null)
            {
                imageMap.put(iconInfo.uniqueID, bitmap);
            }
            else
            {
                final ImageTask task = new ImageTask(getContext(), iconInfo, 60, 60);
                task.setOnResultHandler(new IResultHandler<Bitmap>()
                {
                    @Override
                    public void onComplete(Bitmap bitmap)
                    {
                        // Only a successful download refreshes the list so that the new icon
                        // appears.
                        if (bitmap != null)
                        {
                            imageMap.put(iconInfo.uniqueID, bitmap);
                            notifyDataSetChanged();
                        }
                        else
                        {
                            // The fallback image is stored without calling notifyDataSetChanged,
                            // so it appears the next time the list redraws.
                            imageMap.put(iconInfo.uniqueID, task.getDefaultImage());
                        }
                    }
                });
                task.runTask();
            }
        }
        else
        {
            XLog.debug("Report icon is null");
        }
    }

    @Override
    public Bitmap getIcon(String iconID)
    {
        // Returns null for an id whose icon has not been stored yet.
        return imageMap.get(iconID);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Any recycled view is reused as it is, because this adapter inflates only one row layout.
        if (convertView == null)
        {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.report_listitem, parent, false);
        }

        final TextView text1 = (TextView)convertView.findViewById(R.id.text1);
        final ImageView icon1 = (ImageView)convertView.findViewById(R.id.icon1);

        final ActionDetails details = getItem(position);
        final InformationValue displayValues = details.getListDisplayValues();

        // Only the subtitle is shown; the title from the display values is not used in this row.
        text1.setText(displayValues.subTitle);

        // Rows whose icon is still missing show no image until the icon is available.
        if (displayValues.imageKey != null && imageMap.containsKey(displayValues.imageKey.uniqueID))
        {
            icon1.setImageBitmap(imageMap.get(displayValues.imageKey.uniqueID));
        }
        else
        {
            icon1.setImageDrawable(null);
        }

        return convertView;
    }
}
