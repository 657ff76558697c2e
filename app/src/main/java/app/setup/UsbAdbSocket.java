/*
 * Presents a USB device's ADB interface as a Socket. The constructor finds the interface, picks
 * its bulk IN and OUT endpoints, opens the device and claims the interface; the stream getters
 * wrap this object in ADB stream classes. The closed flag drives isConnected and isClosed, and
 * close releases the interface and device connection once.
 */
package app.setup;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import adb.AdbInputStream;
import adb.AdbOutputStream;

public final class UsbAdbSocket extends Socket {
    public final UsbInterface adbInterface;
    public final UsbDeviceConnection connection;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;
    public volatile boolean closed;

    public UsbAdbSocket(UsbManager manager, UsbDevice device) throws IOException {
        // Fails with an IOException before the device is opened when no matching interface exists.
        adbInterface = findAdbInterface(device);
        if (adbInterface == null) {
            throw new IOException("Is USB port par ADB interface nahi mila. Touch-only port ki jagah board ka ADB/data port chuniye.");
        }
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // Only bulk endpoints count; if several share a direction, the last one listed wins.
        for (int i = 0; i < adbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = adbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
        }
        if (in == null || out == null) throw new IOException("USB ADB endpoints nahi mile");
        // A null connection from openDevice is reported as missing USB permission.
        connection = manager.openDevice(device);
        if (connection == null) throw new IOException("Phone ne USB permission nahi di");
        // force true lets the claim detach a kernel driver holding the interface; on refusal the
        // just-opened connection is closed before throwing.
        if (!connection.claimInterface(adbInterface, true)) {
            connection.close();
            throw new IOException("USB interface busy hai");
        }
        inEndpoint = in;
        outEndpoint = out;
    }

    public static UsbInterface findAdbInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            // Returns the first interface with the vendor-specific class, subclass 0x42 and
            // protocol 1, or null when none matches.
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                    && candidate.getInterfaceSubclass() == 0x42
                    && candidate.getInterfaceProtocol() == 1) return candidate;
        }
        return null;
    }

    /**
     * Each call returns a new wrapper around this socket rather than a cached stream.
     */
    @Override public InputStream getInputStream() { return new AdbInputStream(this); }
    @Override public OutputStream getOutputStream() { return new AdbOutputStream(this); }
    @Override public boolean isConnected() { return !closed; }
    @Override public boolean isClosed() { return closed; }
    /**
     * No-op, since there is no TCP option on a USB link.
     */
    @Override public void setTcpNoDelay(boolean value) {}

    /**
     * synchronized together with the closed check means the release runs once even under
     * concurrent calls; later calls return at once.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        connection.releaseInterface(adbInterface);
        connection.close();
    }
}
