/*
 * Caches icon bitmaps as files in the app's external cache directory, one file per account, image
 * code, size and version, named img_<domain>_<username>_<code>_<width>_<height>_<version>.png. The
 * file body is the Base64 (NO_WRAP) text of the PNG bytes rather than raw PNG. Each async
 * operation packs its arguments into a HashMap and hands it to an AsyncTask, whose doInBackground
 * calls the caller's ICacheCallback directly, so callbacks run on the worker thread. Reads and
 * updates first look up the highest cached version through RetrieveVersionFromCacheTask, which
 * also deletes lower versions, and then build the file path from that version. Account parts of
 * the name are recomputed through AccountIdentifiable on every path or directory scan.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.utilities.Interfaces.ICacheCallback;
import nl.quanobex.telesto.webservice.api.model.IconInformation;

/**
 * Implements ICacheCallback only through the no-op instance method below; the static methods pass
 * their own anonymous callbacks.
 */
public class ImageCacheUtilsAsync implements ICacheCallback {

    /**
     * Keys into the argument maps that the public methods fill and the tasks read back; a key
     * missing from a map yields null, which fails the (int) unboxing inside the tasks.
     */
    private static final String BITMAP_KEY = "bitmap_key";
    private static final String CONTEXT_KEY = "context_key";

    private static final String IMAGE_CODE_KEY = "image_code_key";
    private static final String WIDTH_KEY = "width_key";
    private static final String HEIGHT_KEY = "height_key";
    private static final String CALLBACK_KEY = "callback_key";
    private static final String VERSION_KEY = "version_key";

    /**
     * Every directory access below is gated on external storage being mounted; when it is not,
     * version lookup reports -1 and getCacheSize returns -1.
     */
    private static boolean isCacheAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Used when a cached file cannot be decoded as Base64 text. Any exception from opening,
     * reading or writing is swallowed, so the caller gets no signal either way.
     */
    private static void encryptUnencryptedFile(File _file) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(_file);
            try {
                fileOutputStream.write(Base64.encode(getTextFromFile(_file).getBytes(), Base64.NO_WRAP));
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    private static class CacheImageTask extends AsyncTask<HashMap<String, Object>, Void, Void> {
        @Override
        protected Void doInBackground(HashMap<String, Object>... _hashMaps) {

            // Only the first map is read; execute is always called with exactly one map here.
            HashMap<String, Object> cacheImageArguments = _hashMaps[0];

            // Without a callback there is nobody to report to, so the task logs and stops before
            // touching the file system.
            ICacheCallback callback = (ICacheCallback) cacheImageArguments.get(CALLBACK_KEY);
            if (callback == null) {
                Log.e("Caching Async Error: ", "Caching task can't find a callback");
                return null;
            }

            try {

                Context context = (Context) cacheImageArguments.get(CONTEXT_KEY);
                // The values were autoboxed to Integer by put, so these casts unbox them; a null
                // value throws NullPointerException, which the IOException catch below does not
                // handle.
                int imageCode = (int) cacheImageArguments.get(IMAGE_CODE_KEY);
                int width = (int) cacheImageArguments.get(WIDTH_KEY);
                int height = (int) cacheImageArguments.get(HEIGHT_KEY);
                int version = (int) cacheImageArguments.get(VERSION_KEY);
                Bitmap bitmap = (Bitmap) cacheImageArguments.get(BITMAP_KEY);

                // The version is used as given, so writing with an existing version overwrites
                // that file in place.
                File file = new File(getPathToCachedFile(context, imageCode, width, height, version));
                FileOutputStream stream = new FileOutputStream(file);

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 has no effect on the output. A null
                // bitmap throws here and escapes the catch, leaving the callback uncalled.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

                // The whole PNG is Base64-encoded in memory before writing, which is the format
                // getCachedImageAsync decodes first.
                stream.write(Base64.encode(os.toByteArray(), Base64.NO_WRAP));

                stream.close();


                // Reports true only after the stream is closed; any IOException along the way
                // reports false instead.
                callback.onTaskCompleted(true);

            } catch (IOException e) {
                e.printStackTrace();

                callback.onTaskCompleted(false);
            }

            return null;
        }
    }

    /**
     * Stores the bitmap under the given version without checking existing versions;
     * updateCachedImage picks the version before calling this.
     */
    public static void cacheImageAsync(Bitmap bitmap,
                                       Context context,
                                       int imageCode,
                                       int width,
                                       int height,
                                       int version,
                                       final ICacheCallback callback) {

        HashMap<String, Object> cacheImageArguments = new HashMap<>();
        cacheImageArguments.put(BITMAP_KEY, bitmap);
        cacheImageArguments.put(CONTEXT_KEY, context);
        cacheImageArguments.put(IMAGE_CODE_KEY, imageCode);
        cacheImageArguments.put(WIDTH_KEY, width);
        cacheImageArguments.put(HEIGHT_KEY, height);
        cacheImageArguments.put(VERSION_KEY, version);
        // Wraps the caller's callback so the task always finds a non-null entry under
        // CALLBACK_KEY, even though the wrapper simply forwards.
        cacheImageArguments.put(CALLBACK_KEY, new ICacheCallback() {
            @Override
            public void onTaskCompleted(Object bool) {
                callback.onTaskCompleted(bool);
            }
        });

        new CacheImageTask().execute(cacheImageArguments);
    }

    private static class RemoveCacheImageTask extends AsyncTask<HashMap<String, Object>, Void, Void> {

        @Override
        protected Void doInBackground(HashMap<String, Object>... _hashMaps) {

            HashMap<String, Object> removeCachedImageArguments = _hashMaps[0];

            ICacheCallback callback = (ICacheCallback) removeCachedImageArguments.get(CALLBACK_KEY);
            if (callback == null) {
                Log.e("Caching Async Error: ", "Caching removal task can't find a callback");
                return null;
            }

            try {

                Context context = (Context) removeCachedImageArguments.get(CONTEXT_KEY);
                int imageCode = (int) removeCachedImageArguments.get(IMAGE_CODE_KEY);
                int width = (int) removeCachedImageArguments.get(WIDTH_KEY);
                int height = (int) removeCachedImageArguments.get(HEIGHT_KEY);
                int version = (int) removeCachedImageArguments.get(VERSION_KEY);

                File cachedFile = new File(getPathToCachedFile(context, imageCode, width, height, version));

                // Reports File.delete's result, so a file that never existed reports false, the
                // same as a failure.
                callback.onTaskCompleted(cachedFile.delete());
            } catch (Exception ex) {
                callback.onTaskCompleted(false);
            }

            return null;
        }
    }

    /**
     * Deletes exactly one version of one code and size; other versions of the same image stay on
     * disk.
     */
    public static void removeCachedImageAsync(Context context,
                                              int imageCode, int width, int height,
                                              int version,
                                              final ICacheCallback callback) {
        HashMap<String, Object> removeCachedImageArguments = new HashMap<>();
        removeCachedImageArguments.put(CONTEXT_KEY, context);
        removeCachedImageArguments.put(IMAGE_CODE_KEY, imageCode);
        removeCachedImageArguments.put(WIDTH_KEY, width);
        removeCachedImageArguments.put(HEIGHT_KEY, height);
        removeCachedImageArguments.put(VERSION_KEY, version);

        removeCachedImageArguments.put(CALLBACK_KEY, new ICacheCallback() {
            @Override
            public void onTaskCompleted(Object bool) {
                callback.onTaskCompleted(bool);
            }
        });

        new RemoveCacheImageTask().execute(removeCachedImageArguments);
    }

    /**
     * Synchronous variant that runs on the caller's thread and discards whether the delete
     * succeeded.
     */
    public static void removeCachedImage(Context context,
                                         int imageCode,
                                         int width,
                                         int height,
                                         int version) {
        File file = new File(getPathToCachedFile(context, imageCode, width, height, version));
        file.delete();
    }

    /**
     * Uses a default size of 250 by 250, so this only finds images cached under that exact size.
     */
    public static void getCachedImageAsync(Context context,
                                           IconInformation type,
                                           ICacheCallback callback) {

        getCachedImageAsync(context,
                type,
                250,
                250,
                new ICacheCallback() {
                    @Override
                    public void onTaskCompleted(Object bitmap) {
                        callback.onTaskCompleted(bitmap);
                    }
                });

    }

    public static void updateCachedImage(Context context,
                                         Bitmap bitmap,
                                         IconInformation iconInformation,
                                         int width,
                                         int height) {

        // This must match the key used in getCachedImageAsync. The new image is written under the
        // current highest version, so it replaces that file; when nothing is cached, it gets
        // version 0.
        final int uniqueID = (iconInformation.type != null) ? String.format("%s_%s", String.valueOf(iconInformation.type), iconInformation.uniqueID).hashCode() : iconInformation.uniqueID.hashCode();

        getVersionFromCacheAsync(context,
                uniqueID,
                width,
                height,
                new ICacheCallback() {
                    @Override
                    public void onTaskCompleted(Object version) {

                        // The lookup reports -1 when nothing is cached or on any error; max turns
                        // that into version 0, and any real version n is reused so the new image
                        // overwrites file n.
                        int versionNumber = Math.max((int) version, 0);
                        cacheImageAsync(bitmap,
                                context,
                                uniqueID,
                                width,
                                height,
                                versionNumber,
                                new ICacheCallback() {
                                    // The write result is ignored, so a failed update is silent to
                                    // the caller.
                                    @Override
                                    public void onTaskCompleted(Object bool) {

                                    }
                                });

                    }
                });
    }


    /**
     * Returns without calling the callback when iconInformation is null or no cached version
     * exists, so callers must not wait on a callback for a cache miss.
     */
    public static void getCachedImageAsync(final Context context, IconInformation iconInformation,
                                           final int width, final int height,
                                           final ICacheCallback callback) {

        if (iconInformation == null) {
            return;
        }

        // The file key is the int hash of "type_uniqueID", or of uniqueID alone when type is null;
        // for type "A" and uniqueID "42" the hashed string is "A_42". Different strings can share
        // a hash and would then share cache files.
        final int uniqueID = (iconInformation.type != null) ? String.format("%s_%s", String.valueOf(iconInformation.type), iconInformation.uniqueID).hashCode() : iconInformation.uniqueID.hashCode();

        getVersionFromCacheAsync(context,
                uniqueID,
                width,
                height,
                new ICacheCallback() {
                    @Override
                    public void onTaskCompleted(Object version) {

                        Bitmap bitmap = null;

                        int versionNumber = (int) version;
                        // -1 covers both a cache miss and a lookup error; in both cases no
                        // callback is made.
                        if (versionNumber == -1) {
                            return;
                        }

                        try {
                            // Reads the file as text, Base64-decodes it and decodes the bytes as
                            // an image. The callback receives null if BitmapFactory cannot decode
                            // the bytes.
                            byte[] decoded = Base64.decode(getTextFromFile(new File(getPathToCachedFile(context, uniqueID, width, height, versionNumber))).getBytes(), Base64.NO_WRAP);
                            bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                            callback.onTaskCompleted(bitmap);
                        } catch (Exception e) {
                            // Fallback when Base64 reading fails: the file is decoded directly as
                            // an image file, then rewritten and deleted, so the next lookup no
                            // longer finds this version. The bitmap decoded here, possibly null,
                            // is still passed to the callback.
                            bitmap = BitmapFactory.decodeFile(getPathToCachedFile(context, uniqueID, width, height, versionNumber));
                            File file = new File(getPathToCachedFile(context, uniqueID, width, height, versionNumber));
                            encryptUnencryptedFile(file);
                            file.delete();
                            callback.onTaskCompleted(bitmap);
                        }

                    }
                });
    }

    /**
     * Returns the number of cache files for the current account across all codes and sizes, or -1
     * when storage is not mounted or the directory cannot be listed.
     */
    public static int getCacheSize(Context context) {

        if (!isCacheAvailable()) {
            return -1;
        }

        AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
        final String encodedDomain = accountIdentifiable.getEncodedDomain();
        final String encodedUsername = accountIdentifiable.getEncodedUsername();

        File cacheDir = context.getExternalCacheDir();
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // \d+ does not accept a minus sign, so files whose code came from a negative hash
                // are not counted, while the version lookup below matches them literally.
                return filename.matches("img_" + Pattern.quote(encodedDomain + "_" + encodedUsername) + "_" + "\\d+_\\d+_\\d+_\\d+\\.png$");
            }
        });

        if (files == null) {
            return -1;
        } else {
            return files.length;
        }
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void onTaskCompleted(Object object) {

    }

    /**
     * Finds the highest cached version for one code, width and height, removes the older versions,
     * and reports the highest version, or -1 on a miss or any error.
     */
    static class RetrieveVersionFromCacheTask extends AsyncTask<HashMap<String, Object>, Void, Void> {
        private RetrieveVersionFromCacheTask() {
        }

        @Override
        protected Void doInBackground(HashMap<String, Object>... _hashMaps) {

            HashMap<String, Object> imageVersionArguments = _hashMaps[0];

            ICacheCallback callback = (ICacheCallback) imageVersionArguments.get(CALLBACK_KEY);
            if (callback == null) {
                Log.e("Caching Async Error: ", "Caching removal task can't find a callback");
                return null;
            }

            try {

                Context context = (Context) imageVersionArguments.get(CONTEXT_KEY);
                int imageCode = (int) imageVersionArguments.get(IMAGE_CODE_KEY);
                int width = (int) imageVersionArguments.get(WIDTH_KEY);
                int height = (int) imageVersionArguments.get(HEIGHT_KEY);

                // Each early exit still calls the callback with -1, so getVersionFromCacheAsync
                // callers always hear back once a callback is present.
                if (!isCacheAvailable()) {
                    callback.onTaskCompleted(-1);
                    return null;
                }

                if (context == null) {
                    callback.onTaskCompleted(-1);
                    return null;
                }

                File cacheDir = context.getExternalCacheDir();

                AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
                final String encodedDomain = accountIdentifiable.getEncodedDomain();
                final String encodedUsername = accountIdentifiable.getEncodedUsername();

                // The listing is done on the worker thread because it scans the whole cache
                // directory. The filter pins the account, code, width and height and leaves only
                // the version free.
                String[] files = cacheDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.matches("img_" + Pattern.quote(encodedDomain + "_" + encodedUsername) + "_" + String.valueOf(imageCode) + "_" + String.valueOf(width) + "_" + String.valueOf(height) + "_\\d+\\.png$");
                    }
                });

                // If the listing returns null this throws, and the catch below reports -1.
                if (files.length == 0) {
                    callback.onTaskCompleted(-1);
                    return null;
                }

                // Same shape as the filter but captures the version. For example, files ending
                // _12_250_250_1.png and _12_250_250_3.png give a highest version of 3.
                Pattern pattern = Pattern.compile("img_" + Pattern.quote(encodedDomain + "_" + encodedUsername) + "_" + String.valueOf(imageCode) + "_" + String.valueOf(width) + "_" + String.valueOf(height) + "_" + "(\\d+)\\.png$");
                int highestVersion = -1;
                for (String field : files) {
                    Matcher matcher = pattern.matcher(field);

                    if (matcher.matches()) {

                        String capturedNumber = matcher.group(1);
                        int numberInt = Integer.parseInt(capturedNumber);

                        if (numberInt > highestVersion) {
                            highestVersion = numberInt;
                        }
                    }
                }

                // Cleanup runs as a side effect of every successful lookup, so each code and size
                // keeps only one file; in the example above, version 1 is deleted here.
                if (highestVersion != -1) {
                    deleteOldCacheFiles(context, imageCode, width, height, highestVersion);
                }

                // Reported as an Integer, which callers unbox with (int).
                callback.onTaskCompleted(highestVersion);

            } catch (Exception ex) {
                callback.onTaskCompleted(-1);
            }
            return null;
        }
    }

    /**
     * Wraps the callback the same way as the other entry points and queues the lookup task.
     */
    public static void getVersionFromCacheAsync(Context context, int imageCode,
                                                int width, int height,
                                                final ICacheCallback callback) {

        HashMap<String, Object> imageVersionArguments = new HashMap<>();
        imageVersionArguments.put(CONTEXT_KEY, context);
        imageVersionArguments.put(IMAGE_CODE_KEY, imageCode);
        imageVersionArguments.put(WIDTH_KEY, width);
        imageVersionArguments.put(HEIGHT_KEY, height);
        imageVersionArguments.put(CALLBACK_KEY, new ICacheCallback() {
            @Override
            public void onTaskCompleted(Object version) {
                callback.onTaskCompleted(version);
            }
        });

        new RetrieveVersionFromCacheTask().execute(imageVersionArguments);
    }


    /**
     * Deletes every file for this account, code and size whose version is below highestVersion;
     * the file with highestVersion itself is kept.
     */
    private static void deleteOldCacheFiles(Context context,
                                            final int imageCode,
                                            final int width,
                                            final int height,
                                            final int highestVersion) {

        if (!isCacheAvailable()) {
            return;
        }

        File cacheDir = context.getExternalCacheDir();

        AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
        final String encodedDomain = accountIdentifiable.getEncodedDomain();
        final String encodedUsername = accountIdentifiable.getEncodedUsername();

        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches("img_" + Pattern.quote(encodedDomain + "_" + encodedUsername) + "_" + String.valueOf(imageCode) + "_" + String.valueOf(width) + "_" + String.valueOf(height) + "_\\d+\\.png$");
            }
        });

        // A null listing throws here; when called from the version lookup, that task's catch turns
        // it into -1.
        if (files.length == 0) {
            return;
        }

        Pattern pattern = Pattern.compile("img_" + Pattern.quote(encodedDomain + "_" + encodedUsername) + "_" + String.valueOf(imageCode) + "_" + String.valueOf(width) + "_" + String.valueOf(height) + "_(\\d+)\\.png$");
        for (File file : files) {

            if (file.isDirectory()) {
                continue;
            }

            Matcher matcher = pattern.matcher(file.getName());

            if (matcher.matches()) {

                String capturedNumber = matcher.group(1);
                int numberInt = Integer.parseInt(capturedNumber);

                // A higher version than highestVersion cannot appear here, because highestVersion
                // came from the same kind of scan.
                if (numberInt < highestVersion) {
                    file.delete();
                }
            }

        }

    }

    // region Utilities

    private static String getTextFromFile(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;
        // readLine drops line terminators and the loop appends '\n' after every line, so the
        // returned text always ends with a newline when the file is not empty.
        while ((line = br.readLine()) != null) {
            text.append(line);
            text.append('\n');
        }
        br.close();

        return text.toString();
    }

    /**
     * Builds the path used by every read, write and delete. For example, encoded domain D, encoded
     * user U, id 12, size 250 by 250 and version 3 give <cacheDir>/img_D_U_12_250_250_3.png.
     */
    public static String getPathToCachedFile(Context context, int uniqueID,
                                             int width, int height,
                                             int version) {
        File cacheDirectory = context.getExternalCacheDir();

        AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
        String encodedDomain = accountIdentifiable.getEncodedDomain();
        String encodedUserName = accountIdentifiable.getEncodedUsername();

        // A negative uniqueID is written with its minus sign, for example img_D_U_-12_..., which
        // the lookup pattern matches because it inserts the number literally.
        return cacheDirectory + File.separator + String.format("img_%s_%s_%s_%s_%s_%s.png", encodedDomain, encodedUserName, String.valueOf(uniqueID), String.valueOf(width), String.valueOf(height), String.valueOf(version));
    }

    /**
     * Holds the Base64 form of the current account's domain and username for file names. The
     * getters return null until invoke has been called.
     */
    public static class AccountIdentifiable {
        private String encodedDomain;
        private String encodedUsername;

        public String getEncodedDomain() {
            return encodedDomain;
        }

        public String getEncodedUsername() {
            return encodedUsername;
        }

        /**
         * Reads the account values fresh on each call, so file names follow whichever account is
         * active at that moment.
         */
        public AccountIdentifiable invoke() {
            PlanonAccountManager planonAccountManager = PlanonAccountManager.getInstance();
            String domain = planonAccountManager.getStringDataFromAccount("domain");
            // Uppercasing makes usernames that differ only in case, such as "jdoe" and "JDoe", map
            // to the same cache files.
            String username = planonAccountManager.getStringDataFromAccount("username").toUpperCase();

            encodedDomain = Base64.encodeToString(domain.getBytes(), Base64.NO_WRAP);
            encodedUsername = Base64.encodeToString(username.getBytes(), Base64.NO_WRAP);
            return this;
        }
    }

    // endregion


}
