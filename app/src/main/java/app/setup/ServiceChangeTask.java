/*
 * Handles one found or lost NSD service on the scanner's handler. Kind 0 removes the matching
 * resolved boards and reports what remains; any other kind queues the service and asks the scanner
 * to resolve the next entry. Both branches first require a running scan of the same generation.
 */
package app.setup;

import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceChangeTask implements Runnable {
    public final int kind;
    public final NsdDiscoveryListener listener;
    public final int generation;
    public final NsdServiceInfo serviceInfo;


    public ServiceChangeTask(NsdDiscoveryListener listener, int generation, NsdServiceInfo serviceInfo, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.generation = generation;
        this.serviceInfo = serviceInfo;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                // Service lost: drop its entries and publish the rest.
                BoardDiscovery scanner = listener.scanner;
                if (!scanner.running || generation != scanner.generation) return;
                ConcurrentHashMap<String, DiscoveredBoard> resolved = scanner.resolvedServices;
                // Matching is by service name only, so every resolved entry with that name is
                // removed whatever its type.
                resolved.entrySet().removeIf(new ServiceMatcher(0, serviceInfo));
                // The callback gets a fresh list snapshot, not a live view of the map.
                ArrayList<DiscoveredBoard> latest = new ArrayList<>(resolved.values());
                scanner.callback.onBoardsChanged(latest);
            }
            default -> {
                // Service found: queue it for resolving.
                BoardDiscovery scanner = listener.scanner;
                if (!scanner.running || generation != scanner.generation) return;
                scanner.pendingQueue.add(serviceInfo);
                scanner.resolveNext();
            }
        }
    }
}
