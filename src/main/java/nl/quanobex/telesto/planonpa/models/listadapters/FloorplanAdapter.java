/*
 * Drives a paged floorplan viewer. setFloors builds one page per floor and starts loading the
 * floors nearest the user's own floor; after that, every page change calls showFloorplan.
 * showFloorplan first looks in an in-memory bitmap cache and otherwise starts a drawing download.
 * While a download runs, its page index stays in pagesBeingDownloaded, so the same page is not
 * requested twice. taskQueue records the most recent downloads and cancels the oldest one when a
 * sixth starts. The download callbacks decode the picture, cache it under "floor_" plus the page
 * index, and hide that page's loading screen.
 */
package nl.quanobex.telesto.planonpa.models.listadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.ViewPagerHelper;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.planonpa.views.IndicatorLineView;
import nl.quanobex.telesto.webservice.api.model.PictureResult;
import nl.quanobex.telesto.webservice.api.model.SmallFloor;
import nl.quanobex.telesto.webservice.api.model.SmallFloorList;
import nl.quanobex.telesto.webservice.async.Task;

public class FloorplanAdapter implements IndicatorLineView.OnPageChangedListener
{
    private final Context context;
    private final ViewPagerHelper pagerHelper;
    private final Point screenSize;
    /**
     * Set by setFloors. It must be set before any page is shown, because showFloorplan indexes its
     * resultList.
     */
    private SmallFloorList floorList;
    /**
     * One inflated page per floor, in the same order as floorList.resultList. Its indexes are the
     * page numbers used throughout.
     */
    private View[] downloadableFloorplans;
    private boolean isFlexibleWorkspace = false;
    /**
     * Taken from the floor list's myFloorIndex and applied when addToLayout is called, so
     * setFloors should run before addToLayout.
     */
    private int currentPage = 0;
    /**
     * Page indexes with a download in flight. They are removed on completion, on error, or when
     * the task is cancelled because the queue is full.
     */
    private List<Integer> pagesBeingDownloaded;
    /**
     * Holds at most five (page, task) pairs in start order, so the oldest entry is the first one
     * to be cancelled.
     */
    private ArrayBlockingQueue<Map.Entry<Integer, Task<?>>> taskQueue;

    private LruCache<String, Bitmap> memoryCache;

    /*
     * The screensize is used for scaling the resolution of the floors
     */
    public FloorplanAdapter(Context context,
                            ViewPagerHelper pagerHelper,
                            Point screenSize,
                            boolean isFlexibleWorkspace)
    {
        this.context = context;
        this.pagerHelper = pagerHelper;
        this.screenSize = screenSize;
        this.isFlexibleWorkspace = isFlexibleWorkspace;

        this.pagesBeingDownloaded = new ArrayList<Integer>();
        this.taskQueue = new ArrayBlockingQueue<Map.Entry<Integer, Task<?>>>(5);

        // maxMemory is in bytes, so dividing by 1024 gives kilobytes. Half of that becomes the
        // cache budget; for example, a 64 MB heap gives 65536 KB, so the cache holds 32768 KB of
        // bitmaps.
        final int memClass = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = memClass / 2;

        this.memoryCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // Sizes are counted in kilobytes to match the budget unit.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Keeps the first bitmap stored under a key. A later bitmap for the same key is dropped.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        if (getBitmapFromMemCache(key) == null)
            memoryCache.put(key, bitmap);
    }

    private Bitmap getBitmapFromMemCache(String key)
    {
        return memoryCache.get(key);
    }

    private void showFloorplan(int page)
    {
        final ImageView floorplanView = (ImageView)downloadableFloorplans[page].
                findViewById(R.id.floorplan);

        // Cache keys use the page position, not a floor identifier.
        final Bitmap bitmap = getBitmapFromMemCache("floor_" + page);

        if (bitmap == null)
        {
            // A page that is already downloading is skipped entirely, so repeated page changes
            // cause no duplicate requests.
            if (!pagesBeingDownloaded.contains(page))
            {
                XLog.debug("Getting page " + page + " from the server.");

                pagesBeingDownloaded.add(page);
                pagerHelper.showLoadingScreen(page);
                // page is used both as the resultList index and as the page id passed to the
                // download.
                downloadFloorplan(floorList.resultList.get(page), page, floorplanView);
            }
        }
        else
        {
            XLog.debug("Getting page " + page + " from the cache.");
            floorplanView.setImageBitmap(bitmap);
        }
    }

    public void addToLayout(LinearLayout parent)
    {
        pagerHelper.addViewPagerToLayout(parent);
        pagerHelper.setCurrentPage(currentPage);
        pagerHelper.showViewPager();
        pagerHelper.indicator.setOnPageChangedListener(this);
    }

    /**
     * screenSize is passed as the requested drawing width and height. isFlexibleWorkspace selects
     * which drawing request is made.
     */
    public void downloadFloorplan(SmallFloor floor, final int id, final ImageView imageView)
    {
        Task<PictureResult> task;

        if(isFlexibleWorkspace)
        {
            task = WebserviceProvider.getInstance().cadViewerWebservice.
                    getFloorFlexplaceDrawing(floor, screenSize.x, screenSize.y);
        }
        else
        {
            task = WebserviceProvider.getInstance().cadViewerWebservice.
                    getFloorDrawing(floor, screenSize.x, screenSize.y);
        }

        TaskManager.getInstance().startTask(task, new ITaskResultCallback<PictureResult>()
        {
            @Override
            public void onComplete(PictureResult result)
            {
                // The cast to Integer makes List.remove(Object) run, so the entry equal to id is
                // removed. Without it, remove(int) would treat id as a list position.
                pagesBeingDownloaded.remove((Integer)id);
                // For an invalid picture, or when no ImageView is given, nothing is decoded, but
                // the loading screen is still hidden below.
                if (result.isValidPicture && imageView != null)
                {
                    final byte[] data = result.getPictureData();

                    final BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPurgeable = true;

                    final Bitmap b1 = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
                    addBitmapToMemoryCache("floor_" + id, b1);
                    // The bitmap is read back from the cache, so a bitmap already stored under
                    // this key takes precedence over the one just decoded.
                    final Bitmap bitmap = getBitmapFromMemCache("floor_" + id);
                    imageView.setImageBitmap(bitmap);
                }
                pagerHelper.hideLoadingScreen(id);
            }

            @Override
            public void onError(Throwable throwable, boolean isThrownByUs)
            {
                // Cleared on error too, so the page can be requested again on the next page change.
                pagesBeingDownloaded.remove((Integer)id);
                pagerHelper.hideLoadingScreen(id);
            }
        });

        // When five tasks are already recorded, the oldest is cancelled and its page is cleared
        // from the in-progress list so it can be requested again. take does not block here because
        // the queue is full.
        if (taskQueue.remainingCapacity() == 0)
        {
            try
            {
                final Map.Entry<Integer, Task<?>> entry = taskQueue.take();
                TaskManager.getInstance().cancelTask(entry.getValue());
                XLog.debug("Task is canceled");
                pagesBeingDownloaded.remove(entry.getKey());
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // After an eviction there is room again. If take was interrupted, the queue is still full
        // and the new task is simply not recorded.
        if (taskQueue.remainingCapacity() != 0)
        {
            taskQueue.add(new AbstractMap.SimpleEntry<Integer, Task<?>>(id, task));
        }
    }

    @Override
    public void onPageChanged(int newPage)
    {
        // Negative page numbers are ignored.
        if (newPage >= 0)
        {
            showFloorplan(newPage);
        }
    }

    public void setFloors(SmallFloorList floorList)
    {
        this.floorList = floorList;
        // myFloorIndex may be negative. The download start below clamps it to 0, but currentPage
        // keeps the raw value.
        this.currentPage = floorList.myFloorIndex;
        downloadableFloorplans = new View[floorList.resultList.size()];

        for (int index = 0; index < floorList.resultList.size(); ++index)
        {
            // Each page is inflated without a parent because the pager helper attaches it later.
            @SuppressLint("InflateParams") //We _really_ don't have a parent
            final View floorplanLayout = LayoutInflater.from(context).
                    inflate(R.layout.compat_floorplan_layout, null, false);

            final TextView floorplanTitle = (TextView)floorplanLayout.findViewById(R.id.text1);
            floorplanTitle.setText(floorList.resultList.get(index).name);

            downloadableFloorplans[index] = floorplanLayout;
            pagerHelper.addPageWithLoadingScreen(index, floorplanLayout);
        }

        int start = Math.max(0, floorList.myFloorIndex);
        int downloadCount = 2;
        int indexOffset = 0;
        // Loads up to two floors on each side of the current floor, capped by the floor count:
        // min(5, length). An empty list loads nothing.
        int itemsToDownload = Math.min(downloadCount * 2 + 1, downloadableFloorplans.length);
        /* Starts with the current floor, then alternately visits the next and the
         * previous floors, skipping indices outside the list.
         */

        while (itemsToDownload > 0)
        {
            // indexOffset follows 0, -1, 2, -3, 4 ... For example, with myFloorIndex 3 and 10
            // floors, start becomes 3, 4, 2, 5, 1. With 2 floors and index 0, it visits 0 and then
            // 1.
            start -= indexOffset;

            // Indexes outside the list are skipped without being counted, so the walk goes on
            // until enough floors within range have been shown.
            if (start >= 0 && start < downloadableFloorplans.length)
            {
                showFloorplan(start);
                itemsToDownload--;
            }

            indexOffset += indexOffset < 0 ? -1 : 1;
            indexOffset *= -1;
        }
    }
}
