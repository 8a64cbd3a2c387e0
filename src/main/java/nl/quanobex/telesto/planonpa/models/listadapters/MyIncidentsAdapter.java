/*
 * Lists TaskInformation incidents grouped under MyIncidentsListHeader sections. Each row shows
 * title and subtitle, a description, an elapsed time, a status name and two images. For every
 * incident, addSection starts two independent lookups: the row icon from imageKey and the status
 * icon from iconKey. Each lookup has its own uniqueID-keyed map, where a null value marks a
 * download in progress. Downloaded images are stored and the list is redrawn only when the task
 * reports a new version. getItemView reads both maps and clears an image when no entry is found.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.MyIncidentsListHeader;
import nl.quanobex.telesto.planonpa.models.TimeSpan;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.TimeFormatter;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.TaskInformation;
import nl.quanobex.telesto.webservice.async.IResultHandler;

public class MyIncidentsAdapter extends SectionedArrayAdapter<MyIncidentsListHeader, TaskInformation> {
    /**
     * Row icons (imageKey) by uniqueID. A null value marks a pending download, so the containsKey
     * check prevents repeat downloads for an icon that several incidents share.
     */
    private final Map<String, Bitmap> iconMap = new HashMap<String, Bitmap>();
    /**
     * Status icons (iconKey) by uniqueID. They are kept separate from iconMap but follow the same
     * null-placeholder rule.
     */
    private final Map<String, Bitmap> statusIconMap = new HashMap<String, Bitmap>();

    public MyIncidentsAdapter(Context context) {
        super(context);
    }

    private void downloadIcon(final TaskInformation task) {
        final IconInformation iconKey = task.getListDisplayValues().imageKey;
        if (iconKey != null) {
            Bitmap cached = ImageCacheUtils.getCachedImage(getContext(), iconKey);
            // A download starts only on a cache miss for an id that is not yet in the map. For
            // example, three incidents sharing one uncached icon start a single task, and the
            // other two calls take the else branch.
            if (cached == null && !iconMap.containsKey(iconKey.uniqueID)) {
                final ImageTask imageTask = new ImageTask(getContext(), iconKey, null);
                // The placeholder is stored before runTask, so the entry exists even if the
                // handler fires later. Until then getItemView sets a null bitmap for the row.
                iconMap.put(iconKey.uniqueID, null);
                imageTask.setOnResultHandler(new IResultHandler<Bitmap>() {
                    public void onComplete(Bitmap newImage) {
                        // A result is stored and the list redrawn only when the task has a new
                        // version. Otherwise the entry keeps its null placeholder.
                        if (imageTask.hasNewVersion()) {
                            iconMap.put(iconKey.uniqueID, newImage);
                            notifyDataSetChanged();
                        }
                    }
                });
                imageTask.runTask();
            } else {
                // Reached on a cache hit or when the id is already known. It stores whatever the
                // cache returned, including null.
                iconMap.put(iconKey.uniqueID, cached);
            }
         } else {
            XLog.debug("My incident icon is null");
        }
    }

    private void downloadStatusIcon(final TaskInformation task) {
        final IconInformation iconKey = task.getListDisplayValues().iconKey;
        if (iconKey != null) {
            final Bitmap cached = ImageCacheUtils.getCachedImage(getContext(), iconKey);
            // Uses the same cache-miss-and-not-yet-known check as downloadIcon, applied to the
            // status icon map.
            if (cached == null && !statusIconMap.containsKey(iconKey.uniqueID)) {
                final ImageTask statusIcon = new ImageTask(getContext(), iconKey, null);
                statusIconMap.put(iconKey.uniqueID, null);

                statusIcon.setOnResultHandler(new IResultHandler<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        if (statusIcon.hasNewVersion()) {
                            statusIconMap.put(iconKey.uniqueID, bitmap);
                            notifyDataSetChanged();
                        }
                    }
                });

                statusIcon.runTask();
            } else {
                statusIconMap.put(iconKey.uniqueID, cached);
                // Unlike downloadIcon, the cache path here also redraws the list, once for each
                // incident.
                notifyDataSetChanged();
            }
        } else {
            XLog.debug("My incident status icon is null");
        }

    }

    public void addSection(MyIncidentsListHeader header, List<TaskInformation> incidents) {
        // The superclass stores the section first. Then each incident requests both its row icon
        // and its status icon.
        super.addSection(header, incidents);
        for (TaskInformation incident: incidents) {
            downloadIcon(incident);
            downloadStatusIcon(incident);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Views without the header id are inflated again with the incident header layout.
        if(
                convertView == null
                        || convertView.findViewById(R.id.listitem_header) == null
                ) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.myincidents_list_header, parent, false);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.text1);
        TextView countView = (TextView) convertView.findViewById(R.id.text2);

        MyIncidentsListHeader header = getHeader(position);

        titleView.setText(header.title);
        // The count is shown in parentheses, so 3 becomes "(3)".
        countView.setText(String.format("(%s)", header.incidentCount + ""));

        convertView.setBackgroundDrawable(header.getBackgroundDrawable());
        return convertView;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        // A recycled header, recognised because it contains listitem_header, is replaced with an
        // item layout.
        if (convertView == null || convertView.findViewById(R.id.listitem_header) != null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.incident_listitem, parent, false);
        }

        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        TextView text3 = (TextView) convertView.findViewById(R.id.text3);
        TextView text4 = (TextView) convertView.findViewById(R.id.text4);

        ImageView icon1 = (ImageView) convertView.findViewById(R.id.icon1);
        ImageView icon2 = (ImageView) convertView.findViewById(R.id.icon2);

        TaskInformation current = getItem(position);
        InformationValue currentVal = current.getListDisplayValues();
        // A new TimeFormatter is created on every bind and is used only to format the elapsed
        // seconds for text3.
        TimeFormatter formatter = new TimeFormatter(getContext());
        // Title and subtitle are joined with a dash, so "Leak" and "Room 2" give "Leak - Room 2".
        text1.setText(String.format("%s - %s", currentVal.title, currentVal.subTitle));
        text2.setText(currentVal.description);

        // Without a start date text3 is cleared so it does not keep the recycled row's text.
        if (current.startDate != null) {
            Calendar now = Calendar.getInstance();
            Calendar past = Calendar.getInstance();
            past.setTime(current.startDate);

            // With an end date the elapsed time is measured from the end; otherwise it is measured
            // from the start. Math.max keeps the seconds passed to formatPastTime at zero or
            // above.
            if (current.endDate != null) {
                Calendar end = Calendar.getInstance();
                end.setTime(current.endDate);
                text3.setText(formatter.formatPastTime(Math.max(0, TimeSpan.getSecondDifference(end, now))));
            } else {
                Calendar start = Calendar.getInstance();
                start.setTime(current.startDate);
                text3.setText(formatter.formatPastTime(Math.max(0, TimeSpan.getSecondDifference(start, now))));

            }
        } else {
            text3.setText("");
        }

        text4.setText(current.statusName);

        // A missing or pending icon clears the view, so a recycled row does not keep another
        // incident's icon.
        if (currentVal.imageKey != null && iconMap.containsKey(currentVal.imageKey.uniqueID)) {
            icon1.setImageBitmap(iconMap.get(currentVal.imageKey.uniqueID));
        } else {
            icon1.setImageBitmap(null);
        }

        if (currentVal.iconKey != null &&  statusIconMap.containsKey(currentVal.iconKey.uniqueID)) {
            icon2.setImageBitmap(statusIconMap.get(currentVal.iconKey.uniqueID));
        } else {
            icon2.setImageBitmap(null);
        }

        return convertView;
    }
}
