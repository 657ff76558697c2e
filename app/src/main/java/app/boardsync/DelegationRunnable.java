/*
 * Turns the app's notification delegate on or off through NotificationManager, then writes a
 * preference flag marking the step as done. The delegate's packageName is the value that is both
 * set and compared.
 */
package app.boardsync;

import android.app.NotificationManager;
import android.content.Context;

import com.melleria.adb.AdbSupport;

import notifications.NotificationDelegate;

/** Sets or clears the app's notification delegate once, and records that it ran. */
public final class DelegationRunnable implements Runnable {
    public final Context context;
    public final boolean enabled;
    public final NotificationDelegate delegate;

    public DelegationRunnable(Context context, boolean enabled, NotificationDelegate delegate) {
        this.context = context;
        this.enabled = enabled;
        this.delegate = delegate;
    }

    @Override public void run() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (enabled) {
            manager.setNotificationDelegate(delegate.packageName);
        } else if (delegate.packageName.equals(manager.getNotificationDelegate())) {
            // Only our own delegate is cleared; one set by someone else stays.
            manager.setNotificationDelegate(null);
        }
        // The flag is written in every branch, including a disable that found another package's
        // delegate and changed nothing, so it records that the step ran, not that a delegate is
        // set.
        AdbSupport.getMessagingPrefs(context).edit().putBoolean("proxy_notification_initialized", true).apply();
    }
}
