/*
 * Caches icon bitmaps in the app's external cache directory as Base64-encoded PNG files, one file
 * per account, icon code, size and version. Names follow
 * img_<domain>_<USERNAME>_<code>_<width>_<height>_<version>.png, where AccountIdentifiable encodes
 * the active account's domain and upper-cased username. Readers ask getVersionFromCache for the
 * highest cached version, which also deletes older versions, then decode the Base64 content; files
 * that fail that path are decoded directly as images. Lookups return early with null or -1 when no
 * account is active.
 */
package nl.quanobex.telesto.planonpa.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.webservice.api.model.IconInformation;

public class ImageCacheUtils
{
    /**
     * Compresses the bitmap to PNG, Base64-encodes it as one unwrapped line and writes it to the
     * versioned path, replacing any file there; IO errors are printed and swallowed.
     */
    public static void cacheImage(Bitmap bmp, Context ctx, int code, int width, int height, int version)
    {
        try
        {

            // Returns null without an active account, in which case nothing is cached.
            String cacheFilePath = getPathToCachedFile(ctx, code, width, height, version);
            if (cacheFilePath == null)
            {
                return;
            }

            String cachedImageName = cacheFilePath;

            File mFile = new File(cachedImageName);

            FileOutputStream fos = new FileOutputStream(mFile);
            try
            {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] data = baos.toByteArray();

            byte[] encryptedData = Base64.encode(data, Base64.NO_WRAP);
            fos.write(encryptedData);

            }
            finally
            {
                fos.close();
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every file for this account, code and size whose version is below version.
     * getVersionFromCache calls it with the newest version found, so with versions 1, 3 and 4
     * cached and version 4 passed, the _1 and _3 files go.
     */
    private static void deleteOldCacheFiles(Context ctx, final int code, final int width, final int height, int version) {
        if (!isCacheAvailable()) {
            return;
        }

        File dir = ctx.getExternalCacheDir();

        PlanonAccountManager amgr = PlanonAccountManager.getInstance();

        if (amgr.getActiveAccount() == null) {
            return;
        }

        //prepare input by encoding domain and username
        AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
        final String encodedDomain = accountIdentifiable.getEncodedDomain();
        final String encodedUsername = accountIdentifiable.getEncodedUsername();


        File[] result = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.matches("img_" + encodedDomain + "_" + encodedUsername + "_" + String.valueOf(code) + "_" + width + "_" + height + "_\\d+\\.png$");
            }
        });

        if (result.length == 0) {
            return;
        }

        // The filter only checked that the version is digits; this pattern captures those digits
        // so they can be compared.
        Pattern p = Pattern.compile("img_" + encodedDomain + "_" + encodedUsername + "_" + String.valueOf(code) + "_" + width + "_" + height + "_(\\d+)\\.png$");
        for (File f : result) {
            if (f.isDirectory()) {
                continue;
            }

            Matcher m = p.matcher(f.getName());
            if (m.matches()) {
                String versionString = m.group(1);
                int thisVersion = Integer.parseInt(versionString);

                if (thisVersion < version) {
                    f.delete();
                }

            }
        }
    }

    private static void encryptUnencryptedFile(File f) {
        try {
            FileOutputStream fosOut = new FileOutputStream(f);
            try {
            String data = getTextFromFile(f);
            byte[] imageData = data.getBytes();
            byte[] encryptedData = Base64.encode(imageData, Base64.NO_WRAP);
            fosOut.write(encryptedData);
            } finally {
                fosOut.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts the active account's cached image files over all codes, sizes and versions; returns
     * -1 when storage is not mounted, no account is active or listing returns null.
     */
    public static int getCacheSize(Context ctx) {
        if (!isCacheAvailable()) {
            return -1;
        }

        PlanonAccountManager amgr = PlanonAccountManager.getInstance();

        if (amgr.getActiveAccount() == null) {
            return -1;
        }

        //prepare input by encoding domain and username
        AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
        final String encodedDomain = accountIdentifiable.getEncodedDomain();
        final String encodedUsername = accountIdentifiable.getEncodedUsername();

        File dir = ctx.getExternalCacheDir();

        File[] result = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.matches("img_" + encodedDomain + "_" + encodedUsername + "_\\d+_\\d+_\\d+_\\d+\\.png$");
            }
        });

        if(result == null) {
            return -1;
        }

        return result.length;
    }

    public static Bitmap getCachedImage(Context ctx, IconInformation icon)
    {
        // Icons read through this overload use 250 by 250 as the cache size.
        return getCachedImage(ctx, icon, 250, 250);
    }

    public static Bitmap getCachedImage(Context ctx, IconInformation icon, int width, int height)
    {
        if (icon == null)
        {
            return null;
        }
        // The cache key is the hash of "<type>_<uniqueID>" when a type is set, else of uniqueID
        // alone; a type printing as 3 with id "abc" hashes "3_abc". updateCachedImage uses the
        // same rule so writes land where reads look.
        int iconCode;
        if(icon.type != null) {
            String formattedString = String.format("%s_%s", String.valueOf(icon.type), icon.uniqueID);
            iconCode = formattedString.hashCode();
        } else {
            iconCode = icon.uniqueID.hashCode();
        }

        // -1 means storage unmounted, null context, no account or no file; this lookup also prunes
        // older versions.
        int version = getVersionFromCache(ctx, iconCode, width, height);
		if (version == -1)
		{
			return null;
		}

        try
        {
            String cacheFilePath = getPathToCachedFile(ctx, iconCode, width, height, version);
            // getTextFromFile adds a newline after each line it reads, so the single-line Base64
            // content comes back with one trailing newline.
            String unencryptedData = getTextFromFile(new File(cacheFilePath));

            byte[] imageData = unencryptedData.getBytes();
            // New way of decoding images
            byte[] decryptedData = Base64.decode(imageData, Base64.NO_WRAP);

            // decodeByteArray returns null rather than throwing when the bytes are not an image.
            return BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length);

        } catch (Exception e)
        {
            // Old way of decoding images
            String cacheFilePath = getPathToCachedFile(ctx, iconCode, width, height, version);
            if (cacheFilePath != null)
            {
                Bitmap image = BitmapFactory.decodeFile(cacheFilePath);
                File f = new File(cacheFilePath);
                encryptUnencryptedFile(f);
                // The file is removed after decoding, so the next lookup for this icon finds no
                // cached version.
                f.delete();
                return image;
            }
            return null;
        }
    }

    /**
     * Builds the path without checking that the file exists; code -42, 100 by 100, version 2 gives
     * <cacheDir>/img_<domain>_<USER>_-42_100_100_2.png. Returns null without an active account.
     */
    public static  String getPathToCachedFile(Context ctx, int code, int width, int height, int version)
    {
        File dir = ctx.getExternalCacheDir();

        PlanonAccountManager amgr = PlanonAccountManager.getInstance();
        if (amgr.getActiveAccount() == null) {
            return null;
        }

        //prepare input by encoding domain and username
        AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
        String encodedDomain = accountIdentifiable.getEncodedDomain();
        String encodedUsername = accountIdentifiable.getEncodedUsername();
        String fileName = String.format("img_%s_%s_%s_%s_%s_%s.png", encodedDomain, encodedUsername, String.valueOf(code), String.valueOf(width), String.valueOf(height), String.valueOf(version));
        return dir + File.separator + fileName;
    }

    /**
     * Reads line by line and appends "\n" after each line, including the last.
     */
    private static String getTextFromFile(File f) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(f));
        String line;
        while ((line = br.readLine()) != null)
        {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * Returns the highest version among files for this account, code, width and height, or -1 when
     * storage is unmounted, the context is null, no account is active or no file matches. With
     * files _2 and _5 it returns 5 and deletes _2.
     */
    public static int getVersionFromCache(Context ctx, final int code, final int width, final int height)
	{
		if (!isCacheAvailable())
		{
			return -1;
		}

		if(ctx == null) {
            return -1;
        }

        File dir = ctx.getExternalCacheDir();

        PlanonAccountManager amgr = PlanonAccountManager.getInstance();

        if (amgr.getActiveAccount() == null) {
            return -1;
        }

        //prepare input by encoding domain and username
        AccountIdentifiable accountIdentifiable = new AccountIdentifiable().invoke();
        final String encodedDomain = accountIdentifiable.getEncodedDomain();
        final String encodedUsername = accountIdentifiable.getEncodedUsername();

        // The pattern is built from URL-safe Base64 text, which holds no regex metacharacters.
        String[] result = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.matches("img_" + encodedDomain + "_" + encodedUsername + "_" + String.valueOf(code) + "_" + width + "_" + height + "_\\d+\\.png$");
			}
		});
		
		if (result.length == 0)
		{
			return -1;
		}

        // Take highest version
		Pattern p = Pattern.compile("img_" + encodedDomain + "_" + encodedUsername + "_" + String.valueOf(code) + "_" + width + "_" + height + "_(\\d+)\\.png$");
		int largestVersion = -1;
		for (String iconName : result)
		{
			Matcher m = p.matcher(iconName);
			if (m.matches())
			{
				String versionString = m.group(1);
				int thisVersion = Integer.parseInt(versionString);

				if (thisVersion > largestVersion)
				{
					largestVersion = thisVersion;
				}
			}
		}

        // Pruning runs only when a matching version was found.
        if (largestVersion != -1) {
            deleteOldCacheFiles(ctx, code, width, height, largestVersion);
        }

		return largestVersion;
	}
	
	private static boolean isCacheAvailable()
	{
		// Only a fully mounted state counts; read-only mounted storage is reported as unavailable.
		String extStorageDirectory = Environment.getExternalStorageState();
		return extStorageDirectory.equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Deletes the exact versioned file; without an active account the path is null, new File(null)
	 * throws NullPointerException, and that is caught and printed.
	 */
	public static void removeCachedImage(Context ctx, int code, int width, int height, int version)
	{
		String cacheFile;
		try
		{
			cacheFile = getPathToCachedFile(ctx, code, width, height, version);
			File toBeRemoved = new File(cacheFile);
			toBeRemoved.delete();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void updateCachedImage(Context ctx, Bitmap image, IconInformation icon, int width, int height) {
        int iconCode;
        if(icon.type != null) {
            String formattedString = String.format("%s_%s", String.valueOf(icon.type), icon.uniqueID);
            iconCode = formattedString.hashCode();
        } else {
            iconCode = icon.uniqueID.hashCode();
        }
		// Writes over the newest existing version, or version 0 when none is cached.
		int version = Math.max(getVersionFromCache(ctx, iconCode, width, height), 0);
		cacheImage(image, ctx, iconCode, width, height, version);
	}

	/**
	 * Holds the account part of cache file names. invoke must run before the getters, which return
	 * null until it does; it fills both fields from the active account each time.
	 */
	public static class AccountIdentifiable
    {
        private String encodedDomain;
        private String encodedUsername;

        public String getEncodedDomain()
        {
            return encodedDomain;
        }

        public String getEncodedUsername()
        {
            return encodedUsername;
        }

        public AccountIdentifiable invoke()
        {
            PlanonAccountManager amgr = PlanonAccountManager.getInstance();

            // URL-safe, unwrapped Base64 keeps the encoded values to a single line with '-' and
            // '_' in place of '+' and '/'. The username is upper-cased first, so names differing
            // only in case share the same files.
            encodedDomain = Base64.encodeToString(amgr.getStringDataFromAccount("domain").getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            encodedUsername = Base64.encodeToString(amgr.getStringDataFromAccount("username").toUpperCase().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

            return this;
        }
    }
}
