/*
 * Stand-in for the Keyczar library (org.keyczar), which the package registries used by this build
 * do not serve. Written from the app's calls only.
 */
package org.keyczar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.keyczar.exceptions.KeyczarException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A key set's metadata, read from Keyczar's JSON form:
 * {"name":…,"purpose":"DECRYPT_AND_ENCRYPT","type":"AES","encrypted":false,
 * "versions":[{"versionNumber":1,"status":"PRIMARY","exportable":false}]}.
 */
public class KeyMetadata {

    private final String name;
    private final String purpose;
    private final String type;
    private final boolean encrypted;
    private final List<KeyVersion> versions;

    private KeyMetadata(String name, String purpose, String type, boolean encrypted, List<KeyVersion> versions) {
        this.name = name;
        this.purpose = purpose;
        this.type = type;
        this.encrypted = encrypted;
        this.versions = versions;
    }

    /**
     * @param json the metadata JSON.
     * @throws KeyczarException when the text is not key set metadata.
     */
    public static KeyMetadata read(String json) throws KeyczarException {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();

            List<KeyVersion> versions = new ArrayList<KeyVersion>();
            JsonElement versionsElement = object.get("versions");
            if (versionsElement != null && versionsElement.isJsonArray()) {
                JsonArray array = versionsElement.getAsJsonArray();
                for (JsonElement element : array) {
                    JsonObject version = element.getAsJsonObject();
                    versions.add(new KeyVersion(version.get("versionNumber").getAsInt(), getString(version, "status")));
                }
            }

            JsonElement encrypted = object.get("encrypted");
            return new KeyMetadata(getString(object, "name"), getString(object, "purpose"), getString(object, "type"),
                    encrypted != null && encrypted.getAsBoolean(), Collections.unmodifiableList(versions));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | NullPointerException | NumberFormatException e) {
            throw new KeyczarException("Invalid key set metadata", e);
        }
    }

    /**
     * @return the version marked PRIMARY, or null when the key set has none.
     */
    public KeyVersion getPrimaryVersion() {
        for (KeyVersion version : versions) {
            if ("PRIMARY".equals(version.getStatus())) {
                return version;
            }
        }
        return null;
    }

    String getName() {
        return name;
    }

    String getPurpose() {
        return purpose;
    }

    String getType() {
        return type;
    }

    boolean isEncrypted() {
        return encrypted;
    }

    List<KeyVersion> getVersions() {
        return versions;
    }

    private static String getString(JsonObject object, String member) {
        JsonElement element = object.get(member);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
