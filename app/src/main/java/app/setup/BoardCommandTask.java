/*
 * Runs one board command in the background. The constructor used sets mode, and run branches on
 * it. Mode 0 builds a BoardSetup that reports through a MessageCallback for this request. It then
 * either inspects the board or runs reset_permission against the activity's device address, and
 * posts the readback to the UI as update kind 11. Mode 1 sends a factory reset, then closes the
 * session and shuts down its timeout executor whether or not the call threw. Every UI post carries
 * requestId.
 */
package app.setup;

import com.melleria.adb.AdbSupport;
import app.common.UiUpdateRunnable;
import app.shared.SharedCallback;

import com.obsarel.boardsetup.MainActivity;

import devicesetup.BoardSetup;

/** Runs a board status/reset-permission command (mode 0) or a factory reset (mode 1) in the background. */
public final class BoardCommandTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final AdbBoardClient session;
    public final int requestId;
    public final String deviceId;
    public final DeviceSetupInfo info;

    /**
     * The two constructors differ only in parameter order: here requestId comes before info, and
     * in the other it comes last. That order alone decides whether mode is 0 or 1.
     */
    public BoardCommandTask(MainActivity activity, AdbBoardClient session, int requestId, String deviceId, DeviceSetupInfo info) {
        mode = 0; this.activity = activity; this.session = session; this.requestId = requestId; this.deviceId = deviceId; this.info = info;
    }

    public BoardCommandTask(MainActivity activity, AdbBoardClient session, DeviceSetupInfo info,
                     String deviceId, int requestId) {
        mode = 1; this.activity = activity; this.session = session; this.info = info; this.deviceId = deviceId; this.requestId = requestId;
    }

    @Override public void run() {
        if (mode == 0) {
            SetupStatusReadback readback = null;
            try { BoardSetup setup = new BoardSetup(activity, session, new MessageCallback(activity, requestId, 2));
                // In mode 0, deviceId also names the action. The literal "status" means a
                // read-only inspect. Any other value goes through validateResetAction before it is
                // used as the reset_permission argument.
                if (deviceId.equals("status")) {
                    readback = setup.runBoardControl(info, "inspect", "", null);
                } else {
                    String address = activity.deviceInfo.address;
                    AdbSupport.validateResetAction(deviceId);
                    readback = setup.runBoardControl(info, "reset_permission", deviceId, address);
                }
                activity.runOnUi(requestId, new UiUpdateRunnable(11, activity, readback));
            } catch (Exception error) { activity.runOnUi(requestId, new StatusTextRunnable(activity, 3)); activity.failConnection(requestId, session, error); }
            return;
        }
        String result;
        try {
            new BoardSetup(activity, session, new SharedCallback(17)).runBoardControl(info, "factory_reset", "", deviceId);
            // Success only means the request call returned. Completion is not read back, so the
            // message asks the user to check the Welcome screen on the board.
            result = "Factory reset request sent. Restart ke baad Welcome screen physically verify karein. Reset completion abhi verified nahi hai.";
        } catch (Exception error) {
            result = "Reset completion unknown / not verified. " + AdbSupport.describeError(error)
                    + "\nBoard par Welcome screen check karein; automatically retry nahi hoga.";
        }
        // Reached on both paths, because the try and the catch each assign result and then fall
        // through to here.
        session.cancelAndClose();
        session.timeoutExecutor.shutdownNow();
        activity.runOnUi(requestId, new BoardStatusRunnable(activity, result, 1));
    }
}
