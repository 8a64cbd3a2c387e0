/*
 * Stand-in for the Keyczar library (org.keyczar), which the package registries used by this build
 * do not serve. Written from the app's calls only.
 */
package org.keyczar.exceptions;

/**
 * Thrown when keys cannot be read or data cannot be encrypted, verified or decrypted.
 */
public class KeyczarException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyczarException(String message) {
        super(message);
    }

    public KeyczarException(String message, Throwable cause) {
        super(message, cause);
    }
}
