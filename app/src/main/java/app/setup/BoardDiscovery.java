/*
 * start restarts discovery for both ADB service types, and resolveNext resolves the services
 * waiting in pendingQueue one at a time. Each result is posted back to the main-looper handler,
 * where resolving, resolvedServices and the callback are updated. After each change, the whole
 * list of resolved boards is pushed to BoardListCallback.
 */
package app.setup;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds boards' ADB services on the Wi-Fi. Each scan has a new generation, so events of an older
 * scan are dropped; found services are resolved one at a time, as NsdManager allows.
 */
public final class BoardDiscovery {
    public static final String[] SERVICE_TYPES = {"_adb-tls-connect._tcp", "_adb-tls-pairing._tcp"};
    public final NsdManager nsdManager;
    public final BoardListCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean running;
    public volatile int generation;
    public final ConcurrentHashMap<String, DiscoveredBoard> resolvedServices = new ConcurrentHashMap<>();
    public final ArrayDeque<NsdServiceInfo> pendingQueue = new ArrayDeque<>();
    public final ArrayList<NsdDiscoveryListener> listeners = new ArrayList<>();
    public boolean resolving;

    public BoardDiscovery(NsdManager nsdManager, BoardListCallback callback) {
        this.nsdManager = nsdManager;
        this.callback = callback;
    }

    public void start() {
        // Stopping first ends the previous scan's discoveries before new ones begin, and the
        // generation bump marks everything the old scan posts as stale.
        stop();
        generation++;
        running = true;
        resolvedServices.clear();
        pendingQueue.clear();
        resolving = false;
        // An empty list clears the board buttons on screen straight away.
        callback.onBoardsChanged(new ArrayList<>());
        for (String type : SERVICE_TYPES) {
            // One listener per service type, each tagged with this scan's generation.
            NsdDiscoveryListener listener = new NsdDiscoveryListener(this, generation);
            listeners.add(listener);
            nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
        }
        // A StatusUpdateTask for this generation, with 0, runs 14000 ms later on the main looper.
        handler.postDelayed(new StatusUpdateTask(this, generation, 0), 14000);
    }

    public void stop() {
        running = false;
        for (NsdDiscoveryListener listener : listeners) {
            try {
                nsdManager.stopServiceDiscovery(listener);
            } catch (IllegalArgumentException ignored) {
                // A listener whose discovery never started has nothing to stop.
            }
        }
        // Cleared so that the next stop does not try these listeners again.
        listeners.clear();
    }

    public void resolveNext() {
        // Only one resolve is ever in flight: the flag stays set until a result is handled on the
        // handler, which then calls resolveNext for the next queued service.
        if (resolving || pendingQueue.isEmpty()) return;
        resolving = true;
        // A new listener each time: NsdManager refuses one that is still registered.
        nsdManager.resolveService(pendingQueue.poll(), new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo service, int errorCode) {
                resolveFailed();
            }

            @Override public void onServiceResolved(NsdServiceInfo service) {
                serviceResolved(service);
            }
        });
    }

    /** Connect port of the same host's connect service, or 0 when none is known. */
    public int lookupConnectPort(String host) {
        // When several connect entries share the host, the one returned depends on map iteration
        // order. Example: a host with pairing at 37000 and connect at 41000 gives 41000.
        for (DiscoveredBoard board : resolvedServices.values()) {
            if (board.host.equals(host) && board.serviceType.contains("connect")) return board.port;
        }
        return 0;
    }

    public void resolveFailed() {
        handler.post(() -> {
            resolving = false;
            resolveNext();
        });
    }

    public void serviceResolved(NsdServiceInfo service) {
        // generation is read when the result arrives and compared again when the posted step runs,
        // so a start() in between drops the result.
        int resolvedGeneration = generation;
        handler.post(() -> {
            resolving = false;
            // A result that is stale, arrives after stop, or has no host is dropped, but the queue
            // still moves on below.
            if (running && resolvedGeneration == generation && service.getHost() != null) {
                DiscoveredBoard board = new DiscoveredBoard(service.getHost().getHostAddress(), service.getPort(),
                        service.getServiceName(), service.getServiceType());
                // A service found again replaces its entry rather than standing twice.
                resolvedServices.entrySet().removeIf(new ServiceMatcher(1, board));
                // Key example: name board1 of type _adb-tls-pairing._tcp gives
                // "board1|_adb-tls-pairing._tcp", so the same board's connect and pairing services
                // stay as separate entries.
                resolvedServices.put(board.serviceName + "|" + board.serviceType, board);
                // A copy of the values is passed, so the callback never sees later changes to the
                // map.
                callback.onBoardsChanged(new ArrayList<>(resolvedServices.values()));
            }
            resolveNext();
        });
    }
}
