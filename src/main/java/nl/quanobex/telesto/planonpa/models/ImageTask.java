/*
 * Loads a picture or icon for one IconInformation at a fixed size through the picture web service,
 * keeping a local cache keyed by code, size and version. The constructor derives the cache key,
 * reads the cached version and builds the request task, and runTask starts that task through
 * TaskManager with this object as its callback. onComplete updates or clears the cache and passes
 * the cached bitmap, or null, to the result handler, while onError passes the cached or the
 * default bitmap. The handler must be set before runTask. With a null IconInformation no task
 * exists, so runTask does nothing and the handler is never called.
 */
package nl.quanobex.telesto.planonpa.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.utilities.ImageCacheUtils;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.PictureRequest;
import nl.quanobex.telesto.webservice.api.model.PictureResult;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

public class ImageTask implements ITaskResultCallback<PictureResult> {
    /**
     * Size used by the constructor that takes an activity.
     */
    public final static int DEFAULT_INFO_IMAGE_WIDTH = 250;
    public final static int DEFAULT_INFO_IMAGE_HEIGHT = 250;
    private final Context context;
    private final Task<PictureResult> task;
    private final int width;
    private final int height;
    private final IconInformation iconInfo;
    private IResultHandler<Bitmap> resultHandler;
    /**
     * Set when the result reports the cached picture as still valid, so that an empty picture
     * payload still counts as a result.
     */
    private boolean cacheImageIsValid = false;
    private boolean hasNewVersion = false;
    /**
     * Cache key: the hash of the type and uniqueID, or of the uniqueID alone when the type is
     * null.
     */
    private int code = 0;
    /**
     * The cached version sent with the request, or -1 when none is known; it is replaced by the
     * version of a newly received picture.
     */
    private int version = -1;
    private BasePlanonActivity activity = null;

    public ImageTask(Context context, IconInformation iconInfo, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.iconInfo = iconInfo;
        if (iconInfo == null) {
            version = -1;
            task = null;
        } else {
            if (iconInfo.type != null) {
                // With a type, the hashed string is the type, an underscore, then the uniqueID;
                // for example, T_42 for type T and uniqueID 42.
                code = String.format("%s_%s", String.valueOf(iconInfo.type), iconInfo.uniqueID).hashCode();
            } else {
                code = iconInfo.uniqueID.hashCode();
            }
            // The cached version is looked up for this exact width and height, and the request
            // carries it.
            version = ImageCacheUtils.getVersionFromCache(context, code, width, height);
            task = WebserviceProvider.getInstance().pictureGrabberWebservice.getPictureOrIcon(new PictureRequest(iconInfo, this.width, this.height, version));
        }

    }

    public ImageTask(Context context, IconInformation iconInfo, BasePlanonActivity activity) {
        this(context, iconInfo, DEFAULT_INFO_IMAGE_WIDTH, DEFAULT_INFO_IMAGE_HEIGHT);
        // The activity is set only here, and onError uses it to turn off the progress indicator.
        this.activity = activity;
    }

    /**
     * Load an image from the resource.
     *
     * @return the loaded image
     */
    public Bitmap getDefaultImage() {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
    }

    /**
     * Check if this image task received a new version
     *
     * @return true if this image is not the cached version
     */
    public boolean hasNewVersion() {
        return hasNewVersion;
    }

    @Override
    public void onComplete(PictureResult pr) {
        try {
            // There are three outcomes: the cached copy is still valid, a new picture arrives and
            // is cached, or there is no picture and the cached copy is removed.
            if (pr.isCachedPicturevalid) {
                //do not download the picture! we have a valid cached one
                XLog.debug("Cached picture is valid.");
                cacheImageIsValid = true;
            } else {
                if (pr.isValidPicture) {
                    hasNewVersion = true;
                    version = pr.version;
                    Bitmap bm = BitmapFactory.decodeByteArray(pr.getPictureData(), 0, pr.getPictureData().length);
                    // Data that fails to decode is not cached, so the handler then gets whatever
                    // the cache still holds.
                    if (bm != null) {
                        ImageCacheUtils.cacheImage(bm, context, code, width, height, version);
                    }
                } else {
                    XLog.debug("There is no image");
                    ImageCacheUtils.removeCachedImage(context, code, width, height, version);
                    hasNewVersion = true;
                }
            }
        } catch (Exception e) {
            XLog.error("", e);
        } finally {
            // Runs after an exception too, so a registered handler is still called for this
            // result.
            if (resultHandler != null) {
                // The handler gets the cached image unless the payload length is 4, or is 0
                // without a valid cached copy; for example, length 0 with isCachedPicturevalid set
                // returns the cache, while length 0 without it clears the cache and returns null.
                if (pr.getPictureData().length != 4 && (pr.getPictureData().length != 0 || cacheImageIsValid)) {
                    resultHandler.onComplete(ImageCacheUtils.getCachedImage(context, iconInfo, width, height));
                } else {
                    ImageCacheUtils.removeCachedImage(context, code, width, height, version);
                    resultHandler.onComplete(null);
                }
            }
        }
    }

    @Override
    public void onError(Throwable exception, boolean shouldRetry) {
        // Errors clear the progress indicator and give the result handler the cached image, or
        // the default image when nothing is cached.
        if (activity != null) {
            activity.disableProgressIfEnabled();
        }
        if (resultHandler != null) {
            Bitmap cached = ImageCacheUtils.getCachedImage(context, iconInfo, width, height);
            resultHandler.onComplete(cached != null ? cached : getDefaultImage());
        }
    }

    /**
     * Run the loading task
     */
    public void runTask() {
        // The task is null only when iconInfo was null.
        if (task != null) {
            TaskManager.getInstance().startTask(task, this);
        }
    }

    /**
     * Register the result handler _before_ running this task
     */
    public void setOnResultHandler(IResultHandler<Bitmap> handler) {
        this.resultHandler = handler;
    }
}
