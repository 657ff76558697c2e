/*
 * USB device picker handler. The clicked index selects from devices. The device connects at once
 * if permission is already granted. Otherwise it is stored on the activity, the busy state is set,
 * and permission is requested.
 */
package app.setup;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obsarel.boardsetup.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Connects to the chosen USB device, asking for permission first when needed. */
public final class UsbDeviceClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List<UsbDevice> devices;
    public final UsbManager usbManager;

    public UsbDeviceClickListener(MainActivity activity, ArrayList<UsbDevice> devices, UsbManager usbManager) {
        this.activity = activity;
        this.devices = devices;
        this.usbManager = usbManager;
    }

    @Override public void onClick(DialogInterface ignored, int index) {
        UsbDevice selected = devices.get(index);
        if (usbManager.hasPermission(selected)) activity.startUsbConnect(usbManager, selected);
        else {
            // Stored before the request, so the chosen device is on the activity when the
            // permission result comes back.
            activity.usbDevice = selected;
            activity.setBusy("Phone par USB permission Allow karein", true);
            // The intent is limited to this app's package, and FLAG_IMMUTABLE keeps its contents
            // fixed. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // requests.
            usbManager.requestPermission(selected, PendingIntent.getBroadcast(activity, 0,
                            new Intent("com.obsarel.boardsetup.USB_PERMISSION").setPackage(activity.getPackageName()),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
