/*
 * onCreate builds every view in code and starts Wi-Fi discovery. Every network step (pairing,
 * connecting over TCP or USB, inspection, setup and board commands) runs on the single
 * connectExecutor. Each user action bumps attemptId and carries the id along, so results return
 * through runOnUi, which drops those of a superseded attempt. session and board are set together
 * on the UI thread after inspection, and cleared together on failure, cancel or reset;
 * boardCommand and showResetDialog refuse to run without both. setBusy disables every button while
 * a step runs.
 */
package com.obsarel.boardsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import adb.AdbException;

import app.setup.AdbBoardClient;
import app.setup.AdbConnection;
import app.setup.AdbIdentity;
import app.setup.BoardCommandTask;
import app.setup.BoardDiscovery;
import app.setup.BoardListCallback;
import app.setup.ClearInputClickListener;
import app.setup.DeviceSetupInfo;
import app.setup.MessageCallback;
import app.setup.ProfileDeleteClickListener;
import app.setup.ResetDialogShowListener;
import app.setup.UsbAdbSocket;
import app.setup.UsbDeviceClickListener;
import app.setup.UserProfile;
import app.shared.SetupRunningState;
import app.common.UiUpdateRunnable;
import app.ui.UiHelper;
import app.ui.localized.LocalizedAlertDialogBuilder;
import app.ui.localized.LocalizedCheckBox;
import app.ui.localized.LocalizedEditText;

import com.melleria.adb.AdbSupport;

import devicesetup.BoardSetup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The main screen: find, pair, connect and set up a board, then read and steer its status. */
public final class MainActivity extends Activity {
    /** address holds the Device ID pinned by the last readback; board actions must name it. */
    public final DeviceSetupInfo deviceInfo = new DeviceSetupInfo();
    /**
     * The DeviceSetupInfo of the board being set up, filled in by inspectBoard. It is null until
     * an inspection finishes on the UI thread.
     */
    public DeviceSetupInfo board;
    /**
     * The live client handed over by inspectBoard, and reused by continueSetup and board commands.
     * It is closed in onDestroy and on cancel.
     */
    public AdbBoardClient session;
    /**
     * Mirrors the busy flag of the last setBusy call.
     */
    public boolean loading;
    public TextView statusText;
    public LocalizedEditText ipField;
    public LocalizedEditText portField;
    public LocalizedEditText pairingPortField;
    public LocalizedEditText pairingCodeField;
    public LinearLayout pairingPanel;
    public LinearLayout boardList;
    public LinearLayout statusPanel;
    public BoardDiscovery boardDiscovery;
    /** One worker, so connecting, setup and board commands never overlap. */
    public final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
    /**
     * Future of the latest submission, overwritten by each new one.
     */
    public Future<?> pendingTask;
    /** Bumped for every new attempt; results of older attempts are dropped by runOnUi. */
    public int attemptId;
    /**
     * boardCommand seeds this with the action name; status runnables of other kinds overwrite it
     * with progress text.
     */
    public String lastStatus = "";
    /**
     * The device the permission receiver connects to. While it is null, every permission broadcast
     * is treated as a refusal.
     */
    public UsbDevice usbDevice;
    /**
     * Every button made by button(), including the pairing button inside the hidden panel; setBusy
     * toggles them all together.
     */
    public final List<Button> actionButtons = new ArrayList<>();

    /**
     * Registered in onCreate for the app's own USB permission action and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            UsbDevice device = usbDevice;
            // Only a chosen device plus a granted permission proceeds; a missing extra counts as
            // refused.
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                startUsbConnect((UsbManager) getSystemService(Context.USB_SERVICE), device);
            } else {
                setBusy("USB permission nahi mili. Board ko dobara chun kar Allow karein.", false);
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context, not the activity, is stored in the static field, so the field
        // does not keep this screen alive.
        AdbSupport.appContext = getApplicationContext();
        // createPageLayout returns an AdbConnection in its page role; all widgets go into its
        // content.
        AdbConnection page = UiHelper.createPageLayout(this);
        LinearLayout content = page.content;
        UiHelper.addWithMargins(this, content, UiHelper.createTextView(this, "Obsarel Board Setup", 24, true), 8, 4);
        statusText = UiHelper.createTextView(this, "Board ka IP aur port likhiye, ya nearby board chuniye.", 15, false);
        UiHelper.addWithMargins(this, content, statusText, 4, 8);

        // The IP field is shared by connect and pairing; only the port fields differ.
        ipField = field(content, "Board IP (jaise 192.168.1.26)", InputType.TYPE_CLASS_TEXT);
        portField = field(content, "Connect port", InputType.TYPE_CLASS_NUMBER);
        button(content, "Connect & set up", view -> connectAndSetUp());
        // The lambda reads pairingPanel at click time, so it does not matter that the panel is
        // assigned a few lines later.
        button(content, "Pairing code se pair karein", view -> pairingPanel.setVisibility(View.VISIBLE));

        // pairingPanel must exist before the field and button calls below add to it.
        pairingPanel = new LinearLayout(this);
        pairingPanel.setOrientation(LinearLayout.VERTICAL);
        pairingPanel.setVisibility(View.GONE);
        UiHelper.addWithMargins(this, content, pairingPanel, 0, 0);
        pairingPortField = field(pairingPanel, "Pairing port", InputType.TYPE_CLASS_NUMBER);
        pairingCodeField = field(pairingPanel, "Pairing code", InputType.TYPE_CLASS_NUMBER);
        button(pairingPanel, "Pairing shuru karein", view -> pair());

        button(content, "USB se connect", view -> chooseUsbDevice());
        // Each tap restarts the scan, which clears the board list first.
        button(content, "Nearby boards dhoondhein", view -> boardDiscovery.start());
        boardList = new LinearLayout(this);
        boardList.setOrientation(LinearLayout.VERTICAL);
        UiHelper.addWithMargins(this, content, boardList, 4, 4);

        statusPanel = new LinearLayout(this);
        statusPanel.setOrientation(LinearLayout.VERTICAL);
        statusPanel.setVisibility(View.GONE);
        UiHelper.addWithMargins(this, content, statusPanel, 8, 8);
        button(content, "Status refresh", view -> boardCommand("status"));
        button(content, "Reset permission ON", view -> boardCommand("enable"));
        button(content, "Reset permission OFF", view -> boardCommand("disable"));
        button(content, "Factory reset", view -> showResetDialog());
        button(content, "Mobile app update", view -> startActivity(new Intent(this, SetupUpdateActivity.class)));

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        registerReceiver(usbPermissionReceiver, new IntentFilter("com.obsarel.boardsetup.USB_PERMISSION"),
                Context.RECEIVER_NOT_EXPORTED);
        // Discovery starts only after boardList exists, because its callback redraws that view.
        boardDiscovery = new BoardDiscovery((NsdManager) getSystemService(Context.NSD_SERVICE), new BoardListCallback(this));
        boardDiscovery.start();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the running worker; the session is closed first so its I/O ends.
        boardDiscovery.stop();
        unregisterReceiver(usbPermissionReceiver);
        if (session != null) session.close();
        connectExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds a single-line input, adds it to parent and returns it so the caller can read its text
     * later.
     */
    private LocalizedEditText field(LinearLayout parent, String hint, int inputType) {
        LocalizedEditText field = new LocalizedEditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        UiHelper.addWithMargins(this, parent, field, 4, 4);
        return field;
    }

    /**
     * Every button joins actionButtons, so setBusy enables and disables it with the rest.
     */
    private void button(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = UiHelper.createButton(this, text);
        button.setOnClickListener(listener);
        actionButtons.add(button);
        UiHelper.addWithMargins(this, parent, button, 6, 6);
    }

    /** Runs on the UI thread, and only while requestId is still the newest attempt. */
    public void runOnUi(int requestId, Runnable runnable) {
        runOnUiThread(() -> {
            if (requestId == attemptId) runnable.run();
        });
    }

    /**
     * A null text leaves the status line unchanged. The shared running flag is cleared only when
     * busy ends.
     */
    public void setBusy(String text, boolean busy) {
        loading = busy;
        if (text != null) statusText.setText(text);
        for (Button button : actionButtons) button.setEnabled(!busy);
        if (!busy) SetupRunningState.running = false;
    }

    /** Closes the failed session and shows why; a refused identity offers pairing. */
    public void failConnection(int requestId, AdbBoardClient failed, Exception error) {
        // Closed before the id check, so even a superseded attempt's client is released.
        if (failed != null) failed.close();
        runOnUi(requestId, () -> {
            // Only the current session is cleared; a failed client that was never handed over
            // leaves a newer session alone.
            if (session == failed) {
                session = null;
                board = null;
            }
            setBusy(AdbSupport.describeError(error), false);
            // An AdbException also offers to open pairing; any other error is only shown as text.
            if (error instanceof AdbException) {
                LocalizedAlertDialogBuilder builder = new LocalizedAlertDialogBuilder(this);
                builder.setLocalizedTitle("Pairing zaroori hai");
                builder.setLocalizedMessage(AdbSupport.describeError(error));
                builder.setLocalizedNegativeButton("Cancel", null);
                builder.setLocalizedPositiveButton("Pairing kholein", new ClearInputClickListener(this));
                builder.show();
            }
        });
    }

    private void connectAndSetUp() {
        String host;
        int port;
        // Input is checked before attemptId is bumped, so bad input leaves a running attempt's
        // results still displayable.
        try {
            host = AdbSupport.validateLocalIp(ipField.getText().toString());
            port = AdbSupport.parsePort(portField.getText().toString());
        } catch (IllegalArgumentException e) {
            statusText.setText(e.getMessage());
            return;
        }
        int id = ++attemptId;
        // Set before the work is submitted; setBusy(..., false) on success or failure clears it.
        SetupRunningState.running = true;
        setBusy("Board se connect ho raha hai…", true);
        pendingTask = connectExecutor.submit(() -> {
            // The client is created inside the try's scope so that failConnection can close it on
            // any error.
            AdbBoardClient client = new AdbBoardClient();
            try {
                // Loading the identity may generate and write a key, so it runs here on the
                // worker, not on the UI thread.
                client.connect(AdbIdentity.load(this), host, port);
                inspectBoard(id, client, host, port);
            } catch (Exception e) {
                failConnection(id, client, e);
            }
        });
    }

    private void pair() {
        String host;
        int port;
        // The code is trimmed but not checked here.
        String code = pairingCodeField.getText().toString().trim();
        try {
            host = AdbSupport.validateLocalIp(ipField.getText().toString());
            port = AdbSupport.parsePort(pairingPortField.getText().toString());
        } catch (IllegalArgumentException e) {
            statusText.setText(e.getMessage());
            return;
        }
        int id = ++attemptId;
        setBusy("Board se pairing ho rahi hai…", true);
        // Pairing leaves SetupRunningState.running untouched and always closes its client in
        // finally; the user connects afterwards as a separate attempt.
        pendingTask = connectExecutor.submit(() -> {
            AdbBoardClient client = new AdbBoardClient();
            try {
                client.runTlsPairing(AdbIdentity.load(this), host, port, code);
                runOnUi(id, () -> {
                    pairingPanel.setVisibility(View.GONE);
                    setBusy("Pairing ho gayi. Ab IP + Port se connect karein.", false);
                });
            } catch (Exception e) {
                // Pairing errors are only shown as text, with no pairing dialog.
                runOnUi(id, () -> setBusy(AdbSupport.describeError(e), false));
            } finally {
                client.close();
            }
        });
    }

    private void chooseUsbDevice() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        ArrayList<UsbDevice> devices = new ArrayList<>(manager.getDeviceList().values());
        if (devices.isEmpty()) {
            statusText.setText("Koi USB device nahi mila. Board ka USB cable check karein.");
            return;
        }
        String[] names = new String[devices.size()];
        // A device with no product name is listed under its device name instead.
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        LocalizedAlertDialogBuilder builder = new LocalizedAlertDialogBuilder(this);
        builder.setLocalizedTitle("USB board chuniye");
        // The listener gets the same list and manager, so a tapped index maps straight to a
        // device.
        builder.setLocalizedItems(names, new UsbDeviceClickListener(this, devices, manager));
        builder.show();
    }

    /**
     * Called by the permission receiver once access is granted. inspectBoard records "usb" and 0
     * as the board's address and port.
     */
    public void startUsbConnect(UsbManager usbManager, UsbDevice device) {
        int id = ++attemptId;
        SetupRunningState.running = true;
        setBusy("USB se board connect ho raha hai… Board par Allow USB debugging dekhein.", true);
        pendingTask = connectExecutor.submit(() -> {
            AdbBoardClient client = new AdbBoardClient();
            try {
                // The USB socket is opened on the worker, and a failure here goes through
                // failConnection like any other.
                UsbAdbSocket socket = new UsbAdbSocket(usbManager, device);
                client.startSession(AdbIdentity.load(this), socket, "usb", 0);
                inspectBoard(id, client, "usb", 0);
            } catch (Exception e) {
                failConnection(id, client, e);
            }
        });
    }

    /** Worker: checks the board and asks for approval where profiles must go. */
    private void inspectBoard(int id, AdbBoardClient client, String host, int port) throws Exception {
        DeviceSetupInfo info = new DeviceSetupInfo();
        info.address = host;
        info.port = port;
        new BoardSetup(this, client, new MessageCallback(this, id, 1)).inspect(info);
        ArrayList<UserProfile> removable = info.getRemovableProfiles();
        runOnUi(id, () -> {
            session = client;
            board = info;
            // With nothing to remove, setup goes straight on with an empty approval set.
            if (removable.isEmpty()) continueSetup(new HashSet<>());
            else showProfileDialog(removable);
        });
    }

    /**
     * The checked array is shared by the multi-choice callback and ProfileDeleteClickListener, so
     * the listener sees every tick.
     */
    private void showProfileDialog(ArrayList<UserProfile> removable) {
        String[] names = new String[removable.size()];
        for (int i = 0; i < names.length; i++) names[i] = removable.get(i).toString();
        boolean[] checked = new boolean[names.length];
        LocalizedAlertDialogBuilder builder = new LocalizedAlertDialogBuilder(this);
        builder.setLocalizedTitle("Extra profiles hatane ki approval");
        builder.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
        builder.setLocalizedPositiveButton("Approve", null);
        // Cancel closes the session on the UI thread without bumping attemptId.
        builder.setLocalizedNegativeButton("Cancel", (dialog, which) -> {
            if (session != null) session.close();
            session = null;
            board = null;
            setBusy("Setup cancel kiya; board par kuch nahi badla", false);
        });
        // Not cancelable, so back or a tap outside cannot dismiss the dialog without a choice.
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        // A listener set after show() replaces the builder's handler, so tapping Approve does not
        // dismiss the dialog by itself.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new ProfileDeleteClickListener(dialog, this, removable, new HashSet<>(), names, checked));
    }

    /** Goes on with the setup of the board in hand, removing the approved profiles. */
    public void continueSetup(HashSet<String> approvedKeys) {
        // attemptId is read, not bumped: this continues the inspection's attempt. session and
        // board are captured now, so later changes do not reach the worker.
        int id = attemptId;
        AdbBoardClient client = session;
        DeviceSetupInfo info = board;
        pendingTask = connectExecutor.submit(() -> {
            try {
                BoardSetup setup = new BoardSetup(this, client, new MessageCallback(this, id, 1));
                // complete returns the readback that kind 11 shows and uses to pin the Device ID.
                runOnUi(id, new UiUpdateRunnable(11, this, setup.complete(info, approvedKeys)));
            } catch (Exception e) {
                failConnection(id, client, e);
            }
        });
    }

    private void boardCommand(String action) {
        // Both are needed; they are set together after inspection and cleared together.
        if (session == null || board == null) {
            statusText.setText("Pehle board connect karke setup karein");
            return;
        }
        int id = ++attemptId;
        // The action name stands as lastStatus until the command's progress overwrites it.
        lastStatus = action;
        setBusy("Board command chal raha hai…", true);
        // The task gets the session, id, action and board as they stand now.
        pendingTask = connectExecutor.submit(new BoardCommandTask(this, session, id, action, board));
    }

    /**
     * Needs a connected, set-up board, like boardCommand.
     */
    private void showResetDialog() {
        if (session == null || board == null) {
            statusText.setText("Pehle board connect karke setup karein");
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        LocalizedCheckBox backup = new LocalizedCheckBox(this);
        backup.setText("Board ka backup le liya hai");
        LocalizedEditText confirm = new LocalizedEditText(this);
        confirm.setHint("RESET likhiye");
        form.addView(backup);
        form.addView(confirm);
        LocalizedAlertDialogBuilder builder = new LocalizedAlertDialogBuilder(this);
        builder.setLocalizedTitle("Factory reset");
        builder.setLocalizedMessage("Board ka sara data mit jayega. Backup tick karein aur RESET likhiye.");
        builder.setView(form);
        builder.setLocalizedNegativeButton("Cancel", null);
        builder.setLocalizedPositiveButton("Factory reset bhejein", null);
        AlertDialog dialog = builder.create();
        // Dialog buttons exist only once the dialog is shown, so the show listener is where the
        // reset button gets its checks.
        dialog.setOnShowListener(new ResetDialogShowListener(dialog, this, backup, confirm));
        dialog.show();
    }
}
