/*
 * Stand-in for the Keyczar library (org.keyczar), which the package registries used by this build
 * do not serve. Written from the app's calls only.
 */
package org.keyczar;

/**
 * One version entry of a key set's metadata.
 */
public class KeyVersion {

    private final int versionNumber;
    private final String status;

    KeyVersion(int versionNumber, String status) {
        this.versionNumber = versionNumber;
        this.status = status;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    /**
     * @return PRIMARY, ACTIVE or INACTIVE.
     */
    String getStatus() {
        return status;
    }
}
