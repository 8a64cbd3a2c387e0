/*
 * Stand-in for the Keyczar library (org.keyczar), which the package registries used by this build
 * do not serve. Written from the app's calls only.
 */
package org.keyczar.interfaces;

import org.keyczar.exceptions.KeyczarException;

/**
 * Source of a key set: its metadata and its keys, each as JSON text.
 */
public interface KeyczarReader {

    /**
     * @return the primary key's JSON.
     */
    String getKey() throws KeyczarException;

    /**
     * @return the JSON of the key with the given version number.
     */
    String getKey(int version) throws KeyczarException;

    /**
     * @return the key set's metadata JSON.
     */
    String getMetadata() throws KeyczarException;
}
