package app.setup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.ui.localized.UiLocalizer;

import com.obsarel.boardsetup.MainActivity;

/** Fills the connection fields from a discovered board (kind 0), or copies the Device ID. */
public final class DeviceInfoClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object value;

    public DeviceInfoClickListener(MainActivity activity, Object value, int kind) {
        this.kind = kind; this.activity = activity; this.value = value; }

    /**
     * Kind 0 expects a DiscoveredBoard as value, and any other kind expects AdbCredentials. The
     * casts throw on any other type.
     */
    @Override public void onClick(View ignored) {
        switch (kind) {
            case 0:
                // Taps are ignored while loading, so the fields are not changed in the middle of a
                // connection.
                if (activity.loading) return;
                DiscoveredBoard board = (DiscoveredBoard) value;
                activity.ipField.setText(board.host);
                // Every pick clears any earlier pairing code and hides the pairing panel.
                activity.pairingCodeField.setText(""); activity.pairingPanel.setVisibility(View.GONE);
                // A pairing port is not the connect port. The connect port is filled only when
                // boardDiscovery returns a positive port for the host, and otherwise it is left
                // empty.
                if (board.serviceType.contains("pairing")) {
                    activity.pairingPortField.setText(String.valueOf(board.port));
                    int connect = activity.boardDiscovery.lookupConnectPort(board.host);
                    if (connect > 0) activity.portField.setText(String.valueOf(connect)); else activity.portField.setText("");
                    Toast.makeText(activity, UiLocalizer.translate(activity, "Pairing port mil gaya. Connection port alag hai; pehle IP + Port se connect karein."), Toast.LENGTH_LONG).show();
                } else activity.portField.setText(String.valueOf(board.port));
                return;
            default: ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Board Device ID", ((AdbCredentials) value).deviceId));
                Toast.makeText(activity, UiLocalizer.translate(activity, "Device ID copied"), Toast.LENGTH_SHORT).show();
        }
    }
}
