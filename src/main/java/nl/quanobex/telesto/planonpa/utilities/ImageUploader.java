/*
 * Drives picture capture and upload for the app. A dialog offers the camera or the picture
 * library, the chosen activity is launched with a shared cache file Uri, and the returned picture
 * is decoded and handed to a registered listener. Callers then pass a bitmap to one of the
 * uploadImage overloads. These compress it to JPEG and push it through the picture webservice for
 * a person, room, asset, flexible workspace, report or typed picture request. All state is static
 * and shared across calls: the listener, the last dialog, the uploading flag and the image Uri.
 * The expected order is setOnImageUploadListener, then openUploader or openUploaderNoDialog, then
 * preparePictureForUpload when the result arrives, then uploadImage.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.controllers.ITaskResultCallback;
import nl.quanobex.telesto.planonpa.controllers.TaskManager;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspace;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.MaxSizeExceededException;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PictureDetails;
import nl.quanobex.telesto.webservice.api.model.PictureStorageRequest;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Handles all the image uploads
 */
public class ImageUploader {

    /**
     * Request code for the camera intent, so the activity's result handler can tell a capture
     * apart from a library pick.
     */
    public static final int CAPTURE_IMAGE_REQUEST = 100;
    /**
     * Request code for the library chooser started in pickImageFromLibrary.
     */
    public static final int SELECT_PICTURE = 420;
    public static final int MAX_IMAGE_WIDTH = 600;
    public static final int MAX_IMAGE_HEIGHT = 600;
    /**
     * Fixed name of the cache file used by both camera and library launches, so every new launch
     * targets the same file and overwrites any earlier picture.
     */
    public static final String CAPTURE_IMAGE_NAME = "captured_image.jpg";

    /**
     * One-shot receiver of capture and upload results; each path here that reports an upload
     * result calls it and then sets it to null, so it has to be registered again before the next
     * upload.
     */
    private static OnUploadListener uploadListener;
    /**
     * Most recently created uploader dialog, kept so dismissDialog and isDialogShowing can reach
     * it from outside.
     */
    private static AlertDialog dialog;
    /**
     * Raised when the camera or library activity is launched; within this class only setUploading
     * lowers it again.
     */
    private static boolean isUploading = false;

    /**
     * Uri of the cache output file, written when a camera or library activity is launched and read
     * later by preparePictureForUpload and editRotation.
     */
    private static Uri imageUri;

    /**
     * Decodes the picture at imageUri and passes it to the listener's onCapture, so imageUri must
     * already have been set by a camera or library launch. The stream is opened twice because the
     * bounds-only decode consumes the first one.
     */
    public static void preparePictureForUpload(Context info) {
        File file = new File(imageUri.getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        ContentResolver cr = info.getContentResolver();
        try {
            InputStream input = cr.openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, options);
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int width = options.outWidth;
        int height = options.outHeight;
        try {
            // A fresh stream is needed for the full decode, since the first one was read and
            // closed.
            InputStream input = cr.openInputStream(imageUri);
            Bitmap bmap = BitmapFactory.decodeStream(input);
            if (input != null) {
                input.close();
            }
            // Any exception from opening, decoding or the listener is caught below and only
            // printed, so the caller gets no capture callback in that case.
            uploadListener.onCapture(bmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bitmap rotated by degree around its center, or the input itself for 0 degrees or
     * null. When a new bitmap is created the source is recycled, so callers must use only the
     * returned one.
     */
    private static Bitmap rotate(final Bitmap image, int degree)
    {
        if (degree == 0 || image == null) {
            return image;
        }
        Matrix  m = new Matrix();
        m.setRotate(degree, image.getWidth() / 2f, image.getHeight() / 2f);
        try
        {
            // The true flag applies filtering while transforming; for 90 or 270 degrees width and
            // height swap, so an 800x600 image becomes 600x800.
            Bitmap  b2 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
            if(image != b2)
            {
                image.recycle();
                return b2;
            }
        }
        catch(OutOfMemoryError ex)
        {
            throw ex;
        }
        return image;
    }

    /**
     * Rewrites the file at imageUri's path in upright form. It reads the EXIF orientation, decodes
     * with the given options, rotates and saves back as JPEG at quality 90, replacing the original
     * bytes. Orientations other than the three rotations, such as flips, give an angle of 0, and
     * the image is then re-encoded without rotation.
     */
    private static void editRotation(BitmapFactory.Options options) {
        try {
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            // Creating Matrix for the rotation
            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle);

            Bitmap bmpOut = BitmapFactory.decodeFile(imageUri.getPath(), options);
            bmpOut = rotate(bmpOut, rotationAngle);
            // Opening the same path for output truncates the file; this happens only after the
            // bitmap has been fully decoded into memory.
            FileOutputStream out = new FileOutputStream(imageUri.getPath());
            bmpOut.compress(Bitmap.CompressFormat.JPEG, 90, out);

            out.close();
            bmpOut.recycle();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * Attaches the shared completion handler to an already built push task and starts it. On a
     * true result with icon info, the cached thumbnail is refreshed with the new bitmap before the
     * listener hears of the result.
     */
    private static void upload(final Task<Boolean> task, final Bitmap aBitMap, final Activity aActivity, final IconInformation aIconInfo) {
        task.setOnResultHandler(new IResultHandler<Task<Boolean>>() {
            @Override public void onComplete(Task<Boolean> aTask) {
                XLog.debug("Image got!");
                try {
                    Boolean aResult = aTask.getResult();
                    // A null result would throw here and fall into the generic catch below, which
                    // reports false to the listener.
                    XLog.debug("Img upload result: " + aResult.toString());

                    // The cache is updated only on success and only when there is an icon key;
                    // report uploads pass null here.
                    if (aResult && aIconInfo != null) {
                        // Cached at 250x250, regardless of the size of the uploaded image.
                        ImageCacheUtils.updateCachedImage(aActivity, aBitMap, aIconInfo, 250, 250);
                    }
                    if (uploadListener != null) {
                        uploadListener.onImageUploadResult(aResult, aBitMap);
                        uploadListener = null;
                    }
                } catch (PnResponseException e) {
                    XLog.error(e.getMessage(), e);
                    // Server errors are turned into localized text before the popup; any other
                    // exception shows its raw message instead.
                    PnExceptionLocalizer<PnResponseException> lZer = new PnExceptionLocalizer<PnResponseException>(aActivity, PnResponseException.class);

                    String lMsg = lZer.getLocalizedString(e);
                    Notifier.errorPopup(null, lMsg, e);

                    if (uploadListener != null) {
                        uploadListener.onImageUploadResult(false, aBitMap);
                        uploadListener = null;
                    }
                } catch (Exception e) {
                    Notifier.errorPopup(null, e.getMessage(), e);

                    if (uploadListener != null) {
                        uploadListener.onImageUploadResult(false, aBitMap);
                        uploadListener = null;
                    }
                }
            }
        });
        task.runTask();
    }

    /**
     * Picks a decode sample size as the smaller of the rounded height and width ratios, or 1 when
     * the image already fits. For 2400x1800 against 600x600, heightRatio is 3 and widthRatio is 4,
     * so 3 is returned. For 1000x500, width exceeds the limit and the ratios round to 1 and 2,
     * giving 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio;
            // Together with the assignment above this yields the minimum of the two ratios; on a
            // tie either value is the same.
            if (inSampleSize >= widthRatio)
                inSampleSize = widthRatio;
        }
        XLog.debug("inSampleSize: " + inSampleSize);

        return inSampleSize;
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * False when no dialog has ever been created.
     */
    public static boolean isDialogShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public static boolean isUploading() {
        return isUploading;
    }

    /**
     * Without the camera permission this only requests it, with request code 1, and returns; the
     * camera is not opened in this call. With the permission, the output file is exposed through
     * the app's FileProvider so that the camera app can write to it.
     */
    private static void openCamera(Activity aContext) {
        if (ContextCompat.checkSelfPermission(aContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted.
            ActivityCompat.requestPermissions(aContext, new String[] { Manifest.permission.CAMERA }, 1);

        }
        else {
            // permission has been granted, continue as usual
            File outputFile = getOutputImageFile(aContext);

            // A null file means external storage is not mounted; nothing is launched and the
            // uploading flag is left unchanged.
            if (outputFile != null) {
                // The flag is raised before launch and stays set even if the user cancels the
                // camera.
                isUploading = true;
                imageUri = FileProvider.getUriForFile(aContext,
                        aContext.getApplicationContext().getPackageName() + ".fileprovider", outputFile);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Extra asking the camera activity to use portrait orientation.
                intent.putExtra("android.intent.extra.screenOrientation",
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // With this extra the camera writes the full-size picture to the Uri instead of
                // returning a thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                aContext.startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
            } else {
                XLog.debug("Upload not available");
            }
        }
    }

    /**
     * Shows the camera or library choice dialog for an item. It returns without a dialog when
     * there is no icon info, when the upload type is NO, or when it is HONORMAIN and the mobile
     * settings list UPLOAD_PICTURES as a disabled use case. Every other upload type shows the
     * dialog.
     */
    public static void openUploader(final Activity aContext, final BasePlanonActivity aActivity, IconInformation aIconInfo) {
        App app = (App) aContext.getApplication();
        if (aIconInfo == null)
            return;

        switch (aIconInfo.uploadType) {
            case NO:
                return;
            case HONORMAIN:
                if (app.mobileSettings.listOfDisabledUsecases.contains("UPLOAD_PICTURES")) {
                    return;
                }
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
        builder.setTitle(R.string.title_uploadimagedialog);
        builder.setMessage(R.string.text_uploadimagedialog_question);
        builder.setCancelable(true);
        // Camera option: restores external inputs, closes the dialog, then launches the camera or
        // asks for permission.
        builder.setPositiveButton(R.string.text_upload_camera, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                aActivity.enableExternalInputs();
                dialog.dismiss();
                openCamera(aContext);
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                aActivity.enableExternalInputs();
            }
        });

        // Library option: restores external inputs and opens the system content chooser.
        builder.setNeutralButton(R.string.text_upload_library, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                aActivity.enableExternalInputs();
                pickImageFromLibrary(aContext);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                aActivity.enableExternalInputs();
            }
        });

        // External inputs are disabled while the dialog is open. The camera, library, negative and
        // cancel paths re-enable them.
        aActivity.disableExternalInputs();
        // Stored in the static field so it can be dismissed later from elsewhere.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Goes straight to the camera path, with no choice dialog and no upload-type checks.
     */
    public static void openUploaderNoDialog(Activity aContext) {
        openCamera(aContext);
    }

    /**
     * Launches a chooser for any image type with the library request code. Before launch, imageUri
     * is set to a plain file Uri of the cache file and isUploading to true; a null output file
     * launches nothing.
     */
    private static void pickImageFromLibrary(Activity aContext) {
        File outputFile = getOutputImageFile(aContext);
        if (outputFile != null) {
            isUploading = true;
            imageUri = Uri.fromFile(outputFile);

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra("android.intent.extra.screenOrientation",
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            aContext.startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        } else {
            XLog.debug("Upload not available");
        }
    }

    /**
     * Must be called before each upload, since every reported result clears the listener.
     */
    public static void setOnImageUploadListener(OnUploadListener listener) {
        uploadListener = listener;
    }

    public static void setUploading(boolean aIsUploading) {
        isUploading = aIsUploading;
    }

    /**
     * Pushes an already built typed picture request. The listener gets the result with a null
     * bitmap, and no thumbnail cache is updated because this path does not go through upload.
     */
    public static void uploadImage(final PnType aType, final PictureDetails details, final Activity aUIContext) {
        PictureStorageRequest request = new PictureStorageRequest(aType, details);
        Task<Boolean> lTask = WebserviceProvider.getInstance().picturePusherWebservice.pushPicture(request);

        lTask.setOnResultHandler(new IResultHandler<Task<Boolean>>() {
            @Override public void onComplete(Task<Boolean> aTask) {
                Boolean aResult;
                try {
                    aResult = aTask.getResult();
                    if (uploadListener != null)
                        uploadListener.onImageUploadResult(aResult, null);
                    // Cleared even when it was already null, so one result reaches at most one
                    // listener.
                    uploadListener = null;

                } catch (Exception e) {
                    XLog.error(e.getMessage(), e);
                    if (uploadListener != null)
                        uploadListener.onImageUploadResult(false, null);
                    uploadListener = null;
                }
            }
        });
        lTask.runTask();
    }

    /**
     * Person variant: waits for the user's language task to finish, then compresses the bitmap to
     * JPEG at quality 90 and pushes the bytes for the person. If the language task fails, only an
     * error popup appears; the listener is neither called nor cleared.
     */
    public static void uploadImage(final Person aPerson, final Bitmap aBitMap, final Activity aActivity) {
        Task<String> lTask = WebserviceProvider.getInstance().userWebservice.getLanguage();
        TaskManager.getInstance().startTask(lTask, new ITaskResultCallback<String>() {
            @Override public void onComplete(String aLanguageResult) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    aBitMap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                    Task<Boolean> lTask = WebserviceProvider.getInstance().picturePusherWebservice.pushPictureForPerson(new PictureDetails<Person>(aPerson, stream.toByteArray()));
                    // The person's image key lets upload refresh the cached thumbnail on success.
                    IconInformation lIconInfo = aPerson.getHeadDisplayValues().imageKey;

                    upload(lTask, aBitMap, aActivity, lIconInfo);

                } catch (MaxSizeExceededException e) {
                    // A size error from building or pushing the picture ends the flow here with a
                    // false result to the listener.
                    XLog.error(e.getMessage(), e);
                    if (uploadListener != null) {
                        uploadListener.onImageUploadResult(false, aBitMap);
                        uploadListener = null;
                    }

                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        XLog.error(e.getMessage(), e);
                    }
                }
            }

            @Override public void onError(Throwable aThrowable, boolean aIsRetryable) {
                Notifier.errorPopup(null, aThrowable.getMessage(), aThrowable);
            }
        });
    }

    /**
     * Room variant of the same flow: the language task runs first, then JPEG compression and a
     * room picture push, with the room's image key used for the cache update.
     */
    public static void uploadImage(final SmallRoom aRoom, final Bitmap aBitMap, final Activity aActivity) {
        Task<String> lTask = WebserviceProvider.getInstance().userWebservice.getLanguage();
        TaskManager.getInstance().startTask(lTask, new ITaskResultCallback<String>() {
            @Override public void onComplete(String aLanguageResult) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    aBitMap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                    Task<Boolean> lTask = WebserviceProvider.getInstance().picturePusherWebservice.pushPictureForRoom(new PictureDetails<SmallRoom>(aRoom, stream.toByteArray()));
                    IconInformation lIconInfo = aRoom.getHeadDisplayValues().imageKey;

                    upload(lTask, aBitMap, aActivity, lIconInfo);

                } catch (MaxSizeExceededException e) {
                    XLog.error(e.getMessage(), e);
                    if (uploadListener != null) {
                        uploadListener.onImageUploadResult(false, aBitMap);
                        uploadListener = null;
                    }

                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        XLog.error(e.getMessage(), e);
                    }
                }
            }

            @Override public void onError(Throwable aThrowable, boolean aIsRetryable) {
                Notifier.errorPopup(null, aThrowable.getMessage(), aThrowable);
            }
        });
    }

    /**
     * Asset variant: the same language-then-push sequence, using the asset picture push and the
     * asset's image key.
     */
    public static void uploadImage(final SmallAsset aAsset, final Bitmap aBitMap, final Activity aActivity) {
        Task<String> lTask = WebserviceProvider.getInstance().userWebservice.getLanguage();
        TaskManager.getInstance().startTask(lTask, new ITaskResultCallback<String>() {
            @Override public void onComplete(String aLanguageResult) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    aBitMap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                    Task<Boolean> lTask = WebserviceProvider.getInstance().picturePusherWebservice.pushPictureForAsset(new PictureDetails<SmallAsset>(aAsset, stream.toByteArray()));
                    IconInformation lIconInfo = aAsset.getHeadDisplayValues().imageKey;

                    upload(lTask, aBitMap, aActivity, lIconInfo);

                } catch (MaxSizeExceededException e) {
                    XLog.error(e.getMessage(), e);
                    if (uploadListener != null) {
                        uploadListener.onImageUploadResult(false, aBitMap);
                        uploadListener = null;
                    }

                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        XLog.error(e.getMessage(), e);
                    }
                }
            }

            @Override public void onError(Throwable aThrowable, boolean aIsRetryable) {
                Notifier.errorPopup(null, aThrowable.getMessage(), aThrowable);
            }
        });
    }

    /**
     * Flexible workspace variant: the bitmap parameter here is aRoom. After the language task
     * completes, it is compressed and pushed for the workspace, with the workspace's image key
     * used for the cache update.
     */
    public static void uploadImage(final FlexibleWorkspace aWorkspace, final Bitmap aRoom, final Activity aActivity) {
        Task<String> lTask = WebserviceProvider.getInstance().userWebservice.getLanguage();
        TaskManager.getInstance().startTask(lTask, new ITaskResultCallback<String>() {
            @Override public void onComplete(String aLanguageResult) {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    aRoom.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                    Task<Boolean> lTask = WebserviceProvider.getInstance().picturePusherWebservice.pushPictureForFlexWorkSpace(new PictureDetails<FlexibleWorkspace>(aWorkspace, stream.toByteArray()));
                    IconInformation lIconInfo = aWorkspace.getHeadDisplayValues().imageKey;

                    upload(lTask, aRoom, aActivity, lIconInfo);

                } catch (MaxSizeExceededException e) {
                    XLog.error(e.getMessage(), e);
                    if (uploadListener != null) {
                        uploadListener.onImageUploadResult(false, aRoom);
                        uploadListener = null;
                    }

                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        XLog.error(e.getMessage(), e);
                    }
                }
            }

            @Override public void onError(Throwable aThrowable, boolean aIsRetryable) {
                Notifier.errorPopup(null, aThrowable.getMessage(), aThrowable);
            }
        });
    }

    /**
     * Report variant: compresses synchronously on the calling thread without fetching the
     * language. It passes null icon info, so no cached thumbnail is updated.
     */
    public static void uploadImage(final ReportDetails aReportDetails, final Bitmap bitmap, final Activity aActivity) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        Log.d("json",String.valueOf(aReportDetails));
        try {

            Task<Boolean> lTask = WebserviceProvider.getInstance().picturePusherWebservice.pushPictureForReport(new PictureDetails<ReportDetails>(aReportDetails, stream.toByteArray()));


            upload(lTask, bitmap, aActivity, null);

        } catch (MaxSizeExceededException e) {
            XLog.error(e.getMessage(), e);
            if (uploadListener != null) {
                uploadListener.onImageUploadResult(false, bitmap);
                uploadListener = null;
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                XLog.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the fixed capture file in the app's external cache directory, or null when external
     * storage is not mounted; the file itself is not created here.
     */
    private static File getOutputImageFile(Context aContext) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File mediaStorage = aContext.getExternalCacheDir();
            return new File(mediaStorage.getPath() + File.separator + CAPTURE_IMAGE_NAME);
        } else {
            return null;
        }
    }

    /**
     * Callback for the caller's screen: onCapture receives the decoded picture from
     * preparePictureForUpload. onImageUploadResult receives the success flag with the uploaded
     * bitmap, or null for typed picture requests.
     */
    public interface OnUploadListener {
        void onCapture(Bitmap bmap);
        void onImageUploadResult(Boolean aResult, Bitmap bitmap);
    }
}
