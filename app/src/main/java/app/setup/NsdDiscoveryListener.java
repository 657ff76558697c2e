/*
 * Receives NsdManager discovery callbacks on the framework's thread and reposts found, lost and
 * start-failure events to the scanner's handler as tasks stamped with this listener's generation,
 * so they can drop events from an earlier scan. Started, stopped and stop-failure callbacks do
 * nothing.
 */
package app.setup;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    public final BoardDiscovery scanner;
    public final int generation;


    public NsdDiscoveryListener(BoardDiscovery scanner, int generation) {
        this.scanner = scanner;
        this.generation = generation;
    }

    @Override public void onDiscoveryStarted(String serviceType) {}

    @Override public void onServiceFound(NsdServiceInfo service) {
        // Kind 1 marks a found service; ServiceChangeTask treats any kind other than 0 as found.
        scanner.handler.post(new ServiceChangeTask(this, generation, service, 1));
    }

    @Override public void onServiceLost(NsdServiceInfo service) {
        scanner.handler.post(new ServiceChangeTask(this, generation, service, 0));
    }

    @Override public void onDiscoveryStopped(String serviceType) {}

    @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        scanner.handler.post(new DiscoveryFailedTask(this, generation, serviceType, errorCode));
    }

    @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
}
