package nl.quanobex.telesto.planonpa.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.keyczar.Crypter;
import org.keyczar.KeyMetadata;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

public class EncryptionProvider
{
    private final static Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    /**
     * Serves Keyczar metadata and key versions as files read from the app's assets.
     */
    private static class AndroidKeyczarReader implements KeyczarReader
    {
        private static final String META = "meta";
        private final AssetManager mAssetManager;
        private final String mSubDirectory;
        private final Context context;

        /**
         * @param context      Android Context
         * @param subDirectory subDirectory within /assets for keyczar files
         */
        public AndroidKeyczarReader(Context context, String subDirectory)
        {
            mAssetManager = context.getResources().getAssets();
            this.context = context;
            mSubDirectory = subDirectory;
        }

        /***
         * Read file from assets
         * @param filename relative path to /assets
         * @return content of file
         * @throws KeyczarException if the file cannot be read
         */
        private String getFileContentAsString(String filename) throws KeyczarException
        {
            try
            {
                InputStreamReader inputStreamReader;
                char[] inputBuffer = new char[1024];
                StringBuilder stringBuilder = new StringBuilder();
                int charRead;

                Log.d("filename", filename);
                inputStreamReader =
                        new InputStreamReader(mAssetManager.open(getFullFilename(filename)), CHARSET_UTF8);
                // Reads in 1024-char chunks until end of stream; the reader is closed
                // afterwards.
                try
                {
                    while ((charRead = inputStreamReader.read(inputBuffer)) > 0)
                    {
                        stringBuilder.append(inputBuffer, 0, charRead);

                    }
                } finally
                {
                    inputStreamReader.close();
                }
                return stringBuilder.toString();
            } catch (IOException e)
            {
                // The same message is used for any file, including key version files.
                throw new KeyczarException("Couldn't read Keyczar 'meta' file from assets/", e);
            }
        }

        /**
         * Generate full name inside /assets
         *
         * @param filename name
         * @return prefixed with mSubDirectory
         */
        private String getFullFilename(String filename)
        {
            if (mSubDirectory == null)
            {
                return filename;
            }
            return mSubDirectory + File.separator + filename;
        }

        @Override
        public String getKey() throws KeyczarException
        {
            // Looks up the primary version in the metadata, then loads the key file named by that
            // version number.
            return getFileContentAsString(String.valueOf(KeyMetadata.read(
                    getMetadata()).getPrimaryVersion().getVersionNumber()));
        }

        @Override
        public String getKey(int version) throws KeyczarException
        {
            return getFileContentAsString(String.valueOf(version));
        }

        @Override
        public String getMetadata() throws KeyczarException
        {
            return getFileContentAsString(META);
        }
    }

    /**
     * Decrypt data
     *
     * @param encoded input data
     * @return decrypted data, or an empty string if decryption fails
     */
    public static String decrypt(Context context, String encoded)
    {
        // Any Keyczar failure leaves the empty string, so callers cannot tell failure from an
        // empty plaintext.
        String out = "";
        try
        {
            AndroidKeyczarReader reader = new AndroidKeyczarReader(context, "keys");
            Crypter crypter = new Crypter(reader);
            out = crypter.decrypt(encoded);
        }  catch (KeyczarException e)
        {
            //ignore
        }

        return out;
    }

    /**
     * Decode a base64 string
     *
     * @param data base64 string
     * @return decoded string
     */
    public static String decryptBase64(String data)
    {
        try
        {
            // Flag 0 is Base64.DEFAULT; an invalid input throws IllegalArgumentException, which is
            // not caught here.
            byte[] decData = Base64.decode(data, 0);
            return new String(decData, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /***
     * Encrypt data
     *
     * @param clear data
     * @return encrypted data
     * @throws KeyczarException
     */
    public static String encrypt(Context context, String clear) throws KeyczarException
    {
        AndroidKeyczarReader reader = new AndroidKeyczarReader(context, "keys");
        Crypter crypter = new Crypter(reader);
        return crypter.encrypt(clear);
    }

    /**
     * Encode a string as base64
     *
     * @param data string
     * @return base64 string
     */
    public static String encryptBase64(String data)
    {
        try
        {
            byte[] encData = data.getBytes("UTF-8");
            return Base64.encodeToString(encData, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static boolean isBase64Encoded(String text)
    {
        try
        {
            // Spaces are ignored for the length check but still make the regex fail.
            if (text.replace(" ", "").length() % 4 != 0)
            {
                return false;
            }
            // An empty string also matches, since the repeated group may occur zero times.
            return text.matches("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
        } catch (Exception e)
        {
            return false;
        }
    }
}
