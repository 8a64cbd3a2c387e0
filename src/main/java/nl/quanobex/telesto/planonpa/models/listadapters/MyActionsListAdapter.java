/*
 * Shows action details grouped under string headers, with each row pairing a subtitle with a 60x60
 * icon. addSection hands the actions to SectionedArrayAdapter and then starts one icon lookup per
 * action. Cache hits and finished downloads are both stored in one map keyed by the icon's
 * uniqueID. getItemView and getIcon only read that map, so a row's icon appears once its entry
 * exists and the list has been redrawn. Header rows and item rows share convertView recycling and
 * are told apart by the root view id.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.models.IActionReportListAdapter;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.utilities.DrawableUtils;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.async.IResultHandler;

/**
 * Adapter for the myactions list in the activityreport module
 */
public class MyActionsListAdapter extends SectionedArrayAdapter<String, ActionDetails> implements IActionReportListAdapter {
    /**
     * Icon bitmaps keyed by IconInformation.uniqueID. downloadIcon and its callbacks write to it,
     * and getItemView and getIcon read it. Actions that share an icon share one entry, and the
     * last write wins.
     */
    private final HashMap<String, Bitmap> imageMap = new HashMap<>();

    public MyActionsListAdapter(final Context context) {
        super(context);
    }

    public void addSection(String header, List<ActionDetails> actions) {
        // Items go to the superclass before any icon is requested, so rows are listed at once. An
        // empty list adds the section and starts no lookups.
        super.addSection(header, actions);
        for (ActionDetails action: actions) {
            downloadIcon(action);
        }
    }

    /**
     * Cache hit is stored synchronously; on a miss a download runs and fills the map later. No map
     * entry exists until it finishes, so the row shows no icon until then.
     */
    public void downloadIcon(final ActionDetails action) {
        final IconInformation iconInfo = action.getListDisplayValues().imageKey;
        if (iconInfo != null) {
            // The cache lookup and the download both ask for a 60 by 60 bitmap, so cached and
            // downloaded icons have the same size.
            Bitmap cached = ImageCacheUtils.getCachedImage(getContext(), iconInfo, 60, 60);
            if (cached != null) {
                imageMap.put(iconInfo.uniqueID, cached);
            } else {
                final ImageTask task =  new ImageTask(getContext(), iconInfo, 60, 60);
                task.setOnResultHandler(new IResultHandler<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        // Only a successful download calls notifyDataSetChanged. The default image
                        // stored on failure appears on the next redraw that something else
                        // triggers.
                        if (bitmap != null){
                            imageMap.put(iconInfo.uniqueID, bitmap);
                            notifyDataSetChanged();
                        } else {
                            imageMap.put(iconInfo.uniqueID, task.getDefaultImage());
                        }
                    }
                });
                task.runTask();
            }
        } else {
            XLog.debug("Report icon is null");
        }

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A null convertView or a recycled item view (root id not listitem_header) is replaced by
        // a newly inflated header layout. A recycled header is reused as it is.
        if(
                convertView == null
                        || convertView.getId() !=  R.id.listitem_header //pre init
                ) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.default_list_header, parent, false);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.text1);

        // The background is rebuilt from a fixed colour and factor on every bind, so recycled
        // headers need no reset.
        convertView.setBackgroundDrawable(DrawableUtils.makeHeaderDrawable(getContext(), 0xFFFFB508, 0.8f));

        titleView.setText(getHeader(position));
        return convertView;
    }

    /**
     * Returns null for unknown ids and also while a download is still pending, because no entry
     * exists yet.
     */
    public Bitmap getIcon(String id) { return imageMap.get(id); }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        // Only a recycled header, detected by its root id, is discarded; any other convertView is
        // treated as an item row.
        if(
                convertView == null
                        || convertView.getId() == R.id.listitem_header
                ) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.report_listitem, parent, false);
        }

        ImageView icon1 = (ImageView) convertView.findViewById(R.id.icon1);
        TextView text1 = (TextView) convertView.findViewById(R.id.text1);

        ActionDetails current = getItem(position);
        InformationValue currentVal = current.getListDisplayValues();

        text1.setText(currentVal.subTitle);

        // Icon is set when present in the map; otherwise the recycled view's previous bitmap is
        // cleared.
        if (currentVal.imageKey != null && imageMap.containsKey(currentVal.imageKey.uniqueID)) {
            icon1.setImageBitmap(imageMap.get(currentVal.imageKey.uniqueID));
        } else {
            icon1.setImageBitmap(null);
        }

        return convertView;
    }

}
