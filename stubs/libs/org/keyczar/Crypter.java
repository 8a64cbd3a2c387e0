/*
 * Stand-in for the Keyczar library (org.keyczar), which the package registries used by this build
 * do not serve. Written from the app's calls only.
 */
package org.keyczar;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with the AES key set a reader gives, in Keyczar's ciphertext format:
 * web-safe Base64 (no padding) of
 * [format version 0][4-byte key hash][16-byte IV][AES-CBC-PKCS5 ciphertext][20-byte HMAC-SHA1 of all before].
 * Encryption uses the primary key; decryption picks the key by its hash and verifies the HMAC.
 */
public class Crypter {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte FORMAT_VERSION = 0;
    private static final int KEY_HASH_SIZE = 4;
    private static final int HEADER_SIZE = 1 + KEY_HASH_SIZE;
    private static final int IV_SIZE = 16;
    private static final int BLOCK_SIZE = 16;
    private static final int SIGNATURE_SIZE = 20;
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final List<AesKey> keys = new ArrayList<AesKey>();
    private final AesKey primaryKey;
    private final SecureRandom random = new SecureRandom();

    /**
     * Reads the metadata and every key version from the reader.
     *
     * @throws KeyczarException when the key set cannot be read or is not an AES key set for
     *                          decryption and encryption.
     */
    public Crypter(KeyczarReader reader) throws KeyczarException {
        KeyMetadata metadata = KeyMetadata.read(reader.getMetadata());
        if (!"AES".equals(metadata.getType())) {
            throw new KeyczarException("Unsupported key type: " + metadata.getType());
        }
        if (!"DECRYPT_AND_ENCRYPT".equals(metadata.getPurpose())) {
            throw new KeyczarException("The key set's purpose does not allow encryption: " + metadata.getPurpose());
        }
        if (metadata.isEncrypted()) {
            throw new KeyczarException("Encrypted key sets are not supported");
        }

        AesKey primary = null;
        for (KeyVersion version : metadata.getVersions()) {
            AesKey key = AesKey.read(reader.getKey(version.getVersionNumber()));
            keys.add(key);
            if ("PRIMARY".equals(version.getStatus())) {
                primary = key;
            }
        }
        if (keys.isEmpty()) {
            throw new KeyczarException("The key set holds no keys");
        }
        primaryKey = primary;
    }

    /**
     * @param input the text to encrypt (as UTF-8).
     * @return the web-safe Base64 ciphertext.
     */
    public String encrypt(String input) throws KeyczarException {
        if (primaryKey == null) {
            throw new KeyczarException("The key set has no primary key");
        }
        if (input == null) {
            throw new KeyczarException("Nothing to encrypt");
        }

        byte[] iv = new byte[IV_SIZE];
        random.nextBytes(iv);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, primaryKey.aesKey, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(input.getBytes(UTF_8));

            byte[] output = new byte[HEADER_SIZE + IV_SIZE + cipherText.length + SIGNATURE_SIZE];
            output[0] = FORMAT_VERSION;
            System.arraycopy(primaryKey.hash, 0, output, 1, KEY_HASH_SIZE);
            System.arraycopy(iv, 0, output, HEADER_SIZE, IV_SIZE);
            System.arraycopy(cipherText, 0, output, HEADER_SIZE + IV_SIZE, cipherText.length);

            int signedLength = output.length - SIGNATURE_SIZE;
            byte[] signature = primaryKey.sign(output, signedLength);
            System.arraycopy(signature, 0, output, signedLength, SIGNATURE_SIZE);

            return Base64.encodeToString(output, BASE64_FLAGS);
        } catch (GeneralSecurityException e) {
            throw new KeyczarException("Encryption failed", e);
        }
    }

    /**
     * @param ciphertext web-safe Base64 ciphertext made with one of the key set's keys.
     * @return the decrypted text.
     * @throws KeyczarException when the text is malformed, made with an unknown key or altered.
     */
    public String decrypt(String ciphertext) throws KeyczarException {
        byte[] data = decodeWebSafe(ciphertext);
        if (data.length < HEADER_SIZE + IV_SIZE + BLOCK_SIZE + SIGNATURE_SIZE) {
            throw new KeyczarException("Ciphertext too short");
        }
        if (data[0] != FORMAT_VERSION) {
            throw new KeyczarException("Unsupported ciphertext format version: " + data[0]);
        }

        int signedLength = data.length - SIGNATURE_SIZE;
        byte[] signature = Arrays.copyOfRange(data, signedLength, data.length);
        byte[] keyHash = Arrays.copyOfRange(data, 1, HEADER_SIZE);

        AesKey key = findKey(keyHash, data, signedLength, signature);
        if (key == null) {
            throw new KeyczarException("No key of this key set made this ciphertext, or it was altered");
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key.aesKey, new IvParameterSpec(data, HEADER_SIZE, IV_SIZE));
            byte[] plain = cipher.doFinal(data, HEADER_SIZE + IV_SIZE, signedLength - HEADER_SIZE - IV_SIZE);
            return new String(plain, UTF_8);
        } catch (GeneralSecurityException e) {
            throw new KeyczarException("Decryption failed", e);
        }
    }

    /**
     * The key whose hash the header names and whose HMAC matches; failing that, any key whose HMAC
     * matches.
     */
    private AesKey findKey(byte[] keyHash, byte[] data, int signedLength, byte[] signature) throws KeyczarException {
        try {
            for (AesKey key : keys) {
                if (Arrays.equals(key.hash, keyHash) && MessageDigest.isEqual(key.sign(data, signedLength), signature)) {
                    return key;
                }
            }
            for (AesKey key : keys) {
                if (MessageDigest.isEqual(key.sign(data, signedLength), signature)) {
                    return key;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new KeyczarException("Signature check failed", e);
        }
        return null;
    }

    private static byte[] decodeWebSafe(String text) throws KeyczarException {
        if (text == null) {
            throw new KeyczarException("No ciphertext");
        }
        String webSafe = text.trim().replace('+', '-').replace('/', '_');
        while (webSafe.endsWith("=")) {
            webSafe = webSafe.substring(0, webSafe.length() - 1);
        }
        try {
            return Base64.decode(webSafe, BASE64_FLAGS);
        } catch (IllegalArgumentException e) {
            throw new KeyczarException("Ciphertext is not web-safe Base64", e);
        }
    }

    /**
     * An AES key version with its HMAC-SHA1 signing key, read from Keyczar's JSON form:
     * {"aesKeyString":…,"hmacKey":{"hmacKeyString":…,"size":256},"mode":"CBC","size":128}.
     */
    private static final class AesKey {
        final SecretKeySpec aesKey;
        final SecretKeySpec hmacKey;
        final byte[] hash;

        private AesKey(byte[] aesBytes, byte[] hmacBytes) throws KeyczarException {
            aesKey = new SecretKeySpec(aesBytes, "AES");
            hmacKey = new SecretKeySpec(hmacBytes, "HmacSHA1");
            try {
                // The first bytes of SHA-1 over the AES key's length (4 bytes, big-endian), the AES
                // key and the HMAC key.
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(intToBytes(aesBytes.length));
                sha1.update(aesBytes);
                sha1.update(hmacBytes);
                hash = Arrays.copyOf(sha1.digest(), KEY_HASH_SIZE);
            } catch (GeneralSecurityException e) {
                throw new KeyczarException("SHA-1 is not available", e);
            }
        }

        static AesKey read(String json) throws KeyczarException {
            try {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                JsonElement mode = object.get("mode");
                if (mode != null && !mode.isJsonNull() && !"CBC".equals(mode.getAsString())) {
                    throw new KeyczarException("Unsupported AES mode: " + mode.getAsString());
                }
                byte[] aesBytes = decodeWebSafe(object.get("aesKeyString").getAsString());
                byte[] hmacBytes = decodeWebSafe(object.getAsJsonObject("hmacKey").get("hmacKeyString").getAsString());
                if (aesBytes.length != 16 && aesBytes.length != 24 && aesBytes.length != 32) {
                    throw new KeyczarException("Invalid AES key size: " + aesBytes.length * 8);
                }
                if (hmacBytes.length == 0) {
                    throw new KeyczarException("Empty HMAC key");
                }
                return new AesKey(aesBytes, hmacBytes);
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                    | NullPointerException | ClassCastException e) {
                throw new KeyczarException("Invalid AES key", e);
            }
        }

        byte[] sign(byte[] data, int length) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(hmacKey);
            mac.update(data, 0, length);
            return mac.doFinal();
        }

        private static byte[] intToBytes(int value) {
            return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
        }
    }
}
