/*
 * Tests USB setup with Robolectric. A UsbDeviceConnection shadow routes bulk transfers into Java
 * pipes served by an in-process AdbBoard, and attach registers a one-interface device and picks it
 * from the chooser. The tests cover a full setup whose device ID reaches the status panel, a port
 * with only a HID interface, and a refused USB permission.
 */
package app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.obsarel.boardsetup.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import standin.AdbBoard;
import standin.BoardState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.UsbBoardLink.class)
public class UsbTest {
    /** Carries the bulk endpoints' bytes to and from the stand-in board. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbBoardLink extends ShadowUsbDeviceConnection {
        /**
         * Both streams are static and shared by all tests, so a test that moves data must set them
         * before attaching.
         */
        static InputStream fromBoard;
        static OutputStream toBoard;

        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                // IN endpoints read from the board and return the count read, or -1 at end of
                // stream. Every other transfer is written whole and reports length, and an
                // IOException becomes -1 as a failed transfer.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return fromBoard.read(buffer, offset, length);
                toBoard.write(buffer, offset, length);
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset starts at 0.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

    UsbDevice attach(int interfaceClass, boolean permitted) throws Exception {
        // One interface of the given class with one bulk endpoint each way and 512-byte packets;
        // address 0x81 has the IN bit set and 0x01 does not.
        UsbInterface adb = new UsbInterface(0, 0, "ADB", interfaceClass, 0x42, 1);
        adb.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "adb", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{adb});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x4ee7, 0, 0, 0, "Obsarel", "Board",
                "1.0", new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        // permitted decides whether the shadow already grants access to this device.
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        for (android.widget.Button button : activity.actionButtons) {
            if (button.getText().toString().equals("Connect over USB")) button.performClick();
        }
        // The chooser lists the attached device, and clicking item 0 picks it.
        AlertDialog chooser = BoardSetupTest.waitForDialog(null);
        chooser.getListView().performItemClick(null, 0, 0);
        return device;
    }

    @Test public void setsUpAndReadsStatusOverUsb() throws Exception {
        // toPhone carries board output to the link's fromBoard, and toBoard carries phone output
        // to the board.
        Pipe toPhone = Pipe.open();
        Pipe toBoard = Pipe.open();
        UsbBoardLink.fromBoard = Channels.newInputStream(toPhone.source());
        UsbBoardLink.toBoard = Channels.newOutputStream(toBoard.sink());
        AdbBoard board = new AdbBoard();
        // The board accepts the key the phone offers, lists BOARD_APP among its packages, and has
        // OUR_ADMIN as device owner.
        board.allowOfferedKeys = true;
        board.state.packages.put(BoardState.BOARD_APP, 20);
        board.state.deviceOwner = BoardState.OUR_ADMIN;
        Thread serving = new Thread(() -> {
            try {
                board.serve(null, Channels.newInputStream(toBoard.source()), Channels.newOutputStream(toPhone.sink()));
            } catch (Exception ignored) {
                // The phone closed the link.
            }
        });
        // A daemon thread, so a board still blocked in serve cannot keep the test JVM alive; the
        // exception it gets when the link closes is ignored.
        serving.setDaemon(true);
        serving.start();
        attach(UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        AdbBoardClientTest.waitIdle(activity);
        String shown = MainActivityTestTexts.of(activity.statusPanel);
        // The board's own deviceId must appear in the status panel, and the status text leads the
        // failure message.
        assertTrue(activity.statusText.getText() + shown, shown.contains(board.state.deviceId));
    }

    @Test public void portWithoutAdbInterfaceIsTouchOnly() throws Exception {
        // A HID interface offers no ADB, so picking it must end in this message.
        attach(UsbConstants.USB_CLASS_HID, true);
        AdbBoardClientTest.waitIdle(activity);
        assertTrue(activity.statusText.getText().toString().startsWith("No ADB interface on this USB port."));
    }

    @Test public void deniedPermissionLeavesTheAppIdle() throws Exception {
        attach(UsbConstants.USB_CLASS_VENDOR_SPEC, false);
        // Without permission, the app stays loading while it waits for the permission answer.
        assertTrue(activity.loading);
        // The permission broadcast, sent to the app's own package with access refused.
        activity.sendBroadcast(new Intent("com.obsarel.boardsetup.USB_PERMISSION").setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        ShadowLooper.idleMainLooper();
        assertTrue(!activity.loading);
        assertEquals("USB permission was not given. Choose the board again and tap Allow.", activity.statusText.getText().toString());
    }
}
