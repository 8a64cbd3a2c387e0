/*
 * An ArrayAdapter of Reservation rows that shows title, subtitle and icon, plus either a start and
 * end time or a single "now" line. The overridden add also calls downloadIcon for each reservation
 * added through it. downloadIcon fills a uniqueID-keyed bitmap map from the image cache, or on a
 * miss from a download that redraws the list when it completes. getView reads the current clock on
 * every bind and chooses per row between the running label, a countdown and the time range.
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

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.TimeSpan;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.TimeFormatter;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.async.IResultHandler;

public class MyReservationsListAdapter extends ArrayAdapter<Reservation> {
    /**
     * Icons keyed by IconInformation.uniqueID. An entry appears only after a cache hit or a
     * finished download.
     */
    private final HashMap<String, Bitmap> iconMap = new HashMap<String, Bitmap>();

    public MyReservationsListAdapter(final Context context) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default.
        super(context, 0);
    }

    private void downloadIcon(final Reservation reservation) {
        final IconInformation iconKey = reservation.getListDisplayValues().imageKey;

        if (iconKey != null) {
            Bitmap cached = ImageCacheUtils.getCachedImage(getContext(), iconKey);
            if (cached != null) {
                iconMap.put(iconKey.uniqueID, cached);
            } else {
                final ImageTask imageTask = new ImageTask(getContext(), iconKey, null);
                imageTask.setOnResultHandler(new IResultHandler<Bitmap>() {
                    public void onComplete(Bitmap newImage) {
                        // The result is stored even when it is null, and the list is redrawn. A
                        // null entry makes getView clear the picture.
                        iconMap.put(iconKey.uniqueID, newImage);
                        notifyDataSetChanged();
                    }
                });

                imageTask.runTask();
            }
        } else {
            XLog.debug("My reservations icon is null");
        }
    }

    @Override
    public void add(Reservation reservation) {
        // The item is stored first. On a cache hit the map is filled synchronously, before the
        // next getView call.
        super.add(reservation);
        downloadIcon(reservation);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated. All rows share one layout, so recycled views are
        // reused directly.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.default_myreservations_listitem, parent, false);
        }

        final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

        TextView title = (TextView) convertView.findViewById(R.id.text1);
        TextView subTitle = (TextView) convertView.findViewById(R.id.text2);

        ImageView picture = (ImageView) convertView.findViewById(R.id.icon);

        final View timeView = convertView.findViewById(R.id.time_view);
        final View nowView = convertView.findViewById(R.id.now_view);

        final TextView timeStart = (TextView) convertView.findViewById(R.id.text_time_start);
        final TextView timeEnd = (TextView) convertView.findViewById(R.id.text_time_end);
        final TextView textNow = (TextView) convertView.findViewById(R.id.text_now);

        final Reservation current = getItem(position);
        final InformationValue currentVal = current.getListDisplayValues();

        title.setText(currentVal.title);
        subTitle.setText(currentVal.subTitle);

        final Calendar startTime = Calendar.getInstance();
        // scheduledBegin and scheduledEnd must both be set, because Calendar.setTime needs a Date.
        startTime.setTime(current.scheduledBegin);

        final Calendar endTime = Calendar.getInstance();
        endTime.setTime(current.scheduledEnd);

        final Calendar now = Calendar.getInstance();

        final TimeSpan timeSpan = new TimeSpan(startTime, endTime);

        // The order of the branches matters. A running reservation shows the now label even at
        // position 0. Otherwise the first row shows the time left until its start, and every later
        // row shows its start and end times.
        if (timeSpan.inTimeSpan(now)) {
            // Every branch sets both visibilities, so a recycled row never keeps the other layout
            // visible.
            nowView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);
            textNow.setText(R.string.text_now);
        } else if (position == 0) {
            nowView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);

            textNow.setText(new TimeFormatter(getContext()).formatTimeLeft(TimeSpan.getSecondDifference(now, timeSpan.startTime)));
        } else {
            timeView.setVisibility(View.VISIBLE);
            nowView.setVisibility(View.GONE);
            timeStart.setText(timeFormat.format(startTime.getTime()));

            timeEnd.setText(timeFormat.format(endTime.getTime()));
        }


        // Missing icons clear the recycled image.
        if (currentVal.imageKey != null && iconMap.containsKey(currentVal.imageKey.uniqueID)) {
            picture.setImageBitmap(iconMap.get(currentVal.imageKey.uniqueID));
        } else {
            picture.setImageDrawable(null);
        }

        return convertView;
    }
}
