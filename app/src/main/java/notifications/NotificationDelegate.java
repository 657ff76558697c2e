/*
 * An instance field, not a constant, so every instance carries the same fixed package name.
 */
package notifications;

/** The package that may post this app's notifications for it. */
public final class NotificationDelegate {
    public final String packageName = "com.google.android.gms";
}
