/*
 * Lists SmallAsset rows grouped under MyAssetsListHeader sections, each row with a title, a
 * subtitle and a 100x100 image. addSection passes the assets to SectionedArrayAdapter and then
 * calls downloadImage for each one. downloadImage immediately fills a uniqueID-keyed map with the
 * cached image or a default image. It still runs a server download, whose result replaces that
 * entry and redraws the list. Header and item views share recycling and are told apart by whether
 * the view contains R.id.listitem_header.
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
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.MyAssetsListHeader;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.webservice.api.model.InformationValue;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.async.IResultHandler;

/**
 * Adapter for the assets in the MyAssets module
 */
public class MyAssetsListAdapter extends SectionedArrayAdapter<MyAssetsListHeader, SmallAsset> {
    /**
     * Images keyed by IconInformation.uniqueID. Every asset with an imageKey gets an entry inside
     * downloadImage, before its download finishes.
     */
    private final HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();

    public MyAssetsListAdapter(final Context context) {
        super(context);
    }

    /**
     * First shows the cached version (or the default image), and then downloads the image from the server
     * @param asset The asset for which the image is downloaded
     */
    private void downloadImage(SmallAsset asset) {
        final InformationValue assetInfo = asset.getListDisplayValues();
        if (assetInfo.imageKey != null) {
            // The task is built before the cache check because its default image is needed right
            // away on a cache miss. It runs whether or not the cache had the image.
            final ImageTask task = new ImageTask(
                    getContext(),
                    assetInfo.imageKey,
                    100,
                    100
            );
            Bitmap cached = ImageCacheUtils.getCachedImage(getContext(), assetInfo.imageKey, 100, 100);

            if (cached != null) {
                imageMap.put(assetInfo.imageKey.uniqueID, cached);
            } else {
                imageMap.put(assetInfo.imageKey.uniqueID, task.getDefaultImage());
            }
            // Both outcomes redraw the list. A success stores the downloaded bitmap; a failure
            // stores the default image, which can replace a cached one stored above.
            task.setOnResultHandler(new IResultHandler<Bitmap>() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageMap.put(assetInfo.imageKey.uniqueID, bitmap);
                        notifyDataSetChanged();
                    } else {
                        imageMap.put(assetInfo.imageKey.uniqueID, task.getDefaultImage());
                        notifyDataSetChanged();
                    }
                }
            });
            task.runTask();
        }
    }

    public void addSection(MyAssetsListHeader header, List<SmallAsset> assets) {
        // Items are added to the superclass first, then one image request is made per asset. An
        // empty list starts no requests.
        super.addSection(header, assets);
        for (SmallAsset asset: assets) {
            downloadImage(asset);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Views without the header id, such as recycled item rows, are inflated again as headers.
        if(
                convertView == null
                || convertView.findViewById(R.id.listitem_header) == null
        ) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.default_list_header, parent, false);
        }

        TextView titleView = (TextView) convertView.findViewById(R.id.text1);
        TextView countView = (TextView) convertView.findViewById(R.id.text2);

        MyAssetsListHeader header = getHeader(position);

        titleView.setText(header.title);
        // The count is shown in parentheses, so 7 becomes "(7)". Concatenating with "" turns the
        // number into the String that %s receives.
        countView.setText(String.format("(%s)", header.assetCount + ""));


        convertView.setBackgroundDrawable(header.getBackgroundDrawable());
        return convertView;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {

        // A recycled header, recognised because it contains listitem_header, is replaced with a
        // new item layout.
        if(
                convertView == null
                || convertView.findViewById(R.id.listitem_header) != null
                ) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.myassets_listitem, parent, false);
        }

        ImageView image1 = (ImageView) convertView.findViewById(R.id.image1);
        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);

        SmallAsset current = getItem(position);
        InformationValue currentVal = current.getListDisplayValues();

        // The image is set only when the map has an entry. A row without an imageKey leaves
        // whatever bitmap the view already holds.
        if (currentVal.imageKey != null && imageMap.containsKey(currentVal.imageKey.uniqueID)) {
            image1.setImageBitmap(imageMap.get(currentVal.imageKey.uniqueID));
        }

        text1.setText(currentVal.title);
        text2.setText(currentVal.subTitle);

        return convertView;
    }

}
