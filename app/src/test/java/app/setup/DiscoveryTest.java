/*
 * Tests board discovery through network service discovery. Found services appear in the board
 * list, picking a pairing entry fills the connection fields, and lost services disappear. An empty
 * result is reported only for the newest scan. announce plays the network's part on Robolectric's
 * NsdManager shadow, firing the found and resolved events on the listeners the activity
 * registered.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import com.obsarel.boardsetup.MainActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Shadow of the activity's NsdManager, used to reach the listeners the activity registered.
     */
    ShadowNsdManager network = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));

    /** The network's part: a service of type is found, then resolved to the board's address. */
    NsdServiceInfo announce(String type, String name, int port) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(type);
        // Every discovery listener for type sees the service, and then the looper runs so the
        // activity can request its resolution.
        for (NsdManager.DiscoveryListener listener : network.getDiscoveryListeners(type)) listener.onServiceFound(found);
        ShadowLooper.idleMainLooper();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getByName(StandInBoard.HOST));
        resolved.setPort(port);
        // Takes the first resolve listener registered for found; get(0) throws if the activity
        // requested no resolution.
        network.getResolveListeners(found).get(0).onServiceResolved(resolved);
        ShadowLooper.idleMainLooper();
        return found;
    }

    @Test public void boardsAppearGoAndFillTheFields() throws Exception {
        NsdServiceInfo connect = announce("_adb-tls-connect._tcp", "board-1", 41234);
        announce("_adb-tls-pairing._tcp", "board-1-pair", 37000);
        // One connect service and one pairing service give two list entries.
        assertEquals(2, activity.boardList.getChildCount());

        activity.pairingPanel.setVisibility(View.VISIBLE);
        // Clicks only the entry whose text starts with "Pairing". The fields must then hold the
        // pairing port 37000 and the connect port 41234 from the other announcement, and the
        // pairing panel must be hidden.
        for (int i = 0; i < 2; i++) {
            View entry = activity.boardList.getChildAt(i);
            if (MainActivityTestTexts.of(entry).startsWith("Pairing")) entry.performClick();
        }
        assertEquals(StandInBoard.HOST, activity.ipField.getText().toString());
        assertEquals("37000", activity.pairingPortField.getText().toString());
        assertEquals("41234", activity.portField.getText().toString());
        assertEquals(View.GONE, activity.pairingPanel.getVisibility());

        for (NsdManager.DiscoveryListener listener : network.getDiscoveryListeners("_adb-tls-connect._tcp")) {
            listener.onServiceLost(connect);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.boardList.getChildCount());
    }

    @Test public void emptyScanIsReportedOnlyForTheNewestScan() {
        String start = activity.statusText.getText().toString();
        // Timeline: after 10 s a new scan starts, and 5 s later, 15 s into the test, the status
        // must be unchanged. After another 10 s the newer scan is 15 s old, past its 14-second
        // limit, so the empty message appears.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        activity.boardDiscovery.start();
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(start, activity.statusText.getText().toString());
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.statusText.getText().toString().startsWith("No advertised ADB service found in 14 seconds."));
    }
}
