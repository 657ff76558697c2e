/*
 * Runs on the discovery handler after NSD discovery fails to start and, if that scan is still
 * current, shows a status message with the service type and Android error code.
 */
package app.setup;

import com.obsarel.boardsetup.MainActivity;

public final class DiscoveryFailedTask implements Runnable {
    public final NsdDiscoveryListener listener;
    public final int generation;
    public final String serviceType;
    public final int errorCode;


    public DiscoveryFailedTask(NsdDiscoveryListener listener, int generation, String serviceType, int errorCode) {
        this.listener = listener;
        this.generation = generation;
        this.serviceType = serviceType;
        this.errorCode = errorCode;
    }

    @Override public void run() {
        BoardDiscovery scanner = listener.scanner;
        // Generation comparison drops callbacks from a stopped or restarted scan.
        if (!scanner.running || generation != scanner.generation) return;
        String message = "Nearby discovery " + serviceType + " start nahi hui (Android code "
                + errorCode + "). Manual IP/port ya USB use karein.";
        MainActivity current = scanner.callback.activity;
        // Nothing is written while the activity is in its loading state.
        if (!current.loading) current.statusText.setText(message);
    }
}
