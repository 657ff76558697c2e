/*
 * Checked exception that carries only a message, for a board that refuses the offered key.
 */
package adbclient;

/** The board turned the phone's key down even after it was offered. */
public final class AuthRejectedException extends Exception {
    public AuthRejectedException(String message) {
        super(message);
    }
}
