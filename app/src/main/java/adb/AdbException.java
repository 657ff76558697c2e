/*
 * Checked error raised when the board refuses the phone's identity, its key or a service stream.
 */
package adb;

/**
 * The board did not accept the phone's ADB identity (TLS refused it), or refused a stream.
 */
public class AdbException extends Exception {
    public AdbException(String message) {
        super(message);
    }

    public AdbException(String message, Throwable cause) {
        super(message, cause);
    }
}
