/*
 * Provisions a board through an ADB client in two calls. inspect only reads: the Device Owner, any
 * installed board app and the user list. complete takes the keys the user approved, removes those
 * profiles, installs two bundled APKs, sets the owner where there was none and runs the verify
 * runner. Every step reports through the sink, and shell turns a non-zero exit into an
 * IOException, so the first failing command stops the sequence. inspect must run first, because
 * complete relies on info.deviceOwner and on the profiles inspect records.
 */
package devicesetup;

import android.app.Activity;

import app.setup.AdbBoardClient;
import app.setup.DeviceSetupInfo;
import app.setup.MessageSink;
import app.setup.SetupStatusReadback;
import app.setup.UserProfile;

import com.melleria.adb.AdbSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.CommandResult;

/** Sets a board up over an ADB session and runs the board-side verify runner. */
public final class BoardSetup {
    public final Activity activity;
    public final AdbBoardClient session;
    public final MessageSink sink;

    public BoardSetup(Activity activity, AdbBoardClient session, MessageSink sink) {
        this.activity = activity;
        this.session = session;
        this.sink = sink;
    }

    /**
     * First half of the setup, which changes nothing: the owner (kept as info.deviceOwner), an
     * installed board app's versionCode, and the board's users.
     */
    public DeviceSetupInfo inspect(DeviceSetupInfo info) throws Exception {
        sink.accept("Board ka Device Owner check ho raha hai…");
        info.deviceOwner = AdbSupport.classifyDeviceOwner(shell("dpm list-owners").output);
        // Only "none" or "ours" lets setup continue; any other classification stops it before
        // anything on the board is changed.
        if (!info.deviceOwner.equals("none") && !info.deviceOwner.equals("ours")) {
            throw new SecurityException("Board par doosra Device Owner app hai; setup roka gaya");
        }
        // The versionCode range is checked only when the dump contains one, so a board without the
        // app passes.
        String installed = shell("dumpsys package com.example.tv_block").output;
        if (installed.contains("versionCode=")) AdbSupport.checkVersionCodeRange(installed);
        sink.accept("Board ke users check ho rahe hain…");
        info.profiles = new ArrayList<>();
        // Example: "UserInfo{10:Work:30}" yields userId 10 and name "Work"; the name group stops
        // at the next colon or brace.
        Matcher user = Pattern.compile("UserInfo\\{(\\d+):([^:}]*)").matcher(shell("pm list users").output);
        while (user.find()) info.profiles.add(new UserProfile(user.group(2), Integer.parseInt(user.group(1))));
        return info;
    }

    /**
     * Second half, after the user approved every removable profile: removes them, installs both
     * APKs, makes the board app the Device Owner where there was none, and reads the status back.
     */
    public SetupStatusReadback complete(DeviceSetupInfo info, Set<String> approvedKeys) throws Exception {
        // A missing approval throws before that profile is removed, but profiles earlier in the
        // loop are already gone by then.
        for (UserProfile profile : info.getRemovableProfiles()) {
            if (!approvedKeys.contains(profile.getKey())) throw new SecurityException("Profile removal approve nahi hua");
            sink.accept("Profile hata rahe hain: " + profile);
            shell("pm remove-user " + profile.userId);
        }
        // Both APKs are installed and the version is verified before dpm set-device-owner runs, so
        // the owner command names a package that is already on the board.
        install("obsarel-setup-v119.apk", "/data/local/tmp/obsarel-setup-v119.apk");
        install("obsarel-setup-verify.apk", "/data/local/tmp/obsarel-setup-verify.apk");
        AdbSupport.verifyInstalledVersion(shell("dumpsys package com.example.tv_block").output);
        // An owner already classed as "ours" is left in place.
        if (info.deviceOwner.equals("none")) {
            sink.accept("Board app ko Device Owner banaya ja raha hai…");
            shell("dpm set-device-owner com.example.tv_block/.MyDeviceAdminReceiver");
        }
        // Provisioning passes no action and no expected device id, so neither extra is added.
        return runBoardControl(info, "provision", "", null);
    }

    /**
     * Reads the whole asset into memory, pushes it to remotePath, then pm install -r replaces any
     * installed copy.
     */
    private void install(String asset, String remotePath) throws Exception {
        sink.accept("APK board par bheja ja raha hai: " + asset);
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (InputStream input = activity.getAssets().open(asset)) {
            input.transferTo(apk);
        }
        session.pushApk(apk.toByteArray(), remotePath);
        shell("pm install -r " + remotePath);
    }

    /** A command that exits non-zero stops the setup with its output. */
    private CommandResult shell(String command) throws Exception {
        CommandResult result = session.runShell(command, 60);
        if (result.exitCode != 0) {
            // Example: a failing "pm install -r /data/local/tmp/x.apk" reports "pm fail hua: "
            // followed by the trimmed output.
            throw new IOException(command.split(" ")[0] + " fail hua: " + result.output.trim());
        }
        return result;
    }

    /**
     * Runs PolicyCheckRunner with operation and its extras and parses its readback. A factory reset
     * also carries the erase confirmation the runner demands.
     */
    public SetupStatusReadback runBoardControl(DeviceSetupInfo info, String operation, String action,
                                               String expectedDeviceId) throws Exception {
        sink.accept("Board status check ho raha hai…");
        StringBuilder command = new StringBuilder("am instrument -w -e operation ").append(operation);
        // An empty action or a null expectedDeviceId leaves that extra out; e.g. provision gives
        // "am instrument -w -e operation provision com.obsarel.boardverify/.PolicyCheckRunner".
        if (!action.isEmpty()) command.append(" -e action ").append(action);
        if (expectedDeviceId != null) command.append(" -e expected_device_id ").append(expectedDeviceId);
        if (operation.equals("factory_reset")) command.append(" -e confirm ERASE_CONFIRMED_BOARD");
        command.append(" com.obsarel.boardverify/.PolicyCheckRunner");
        // Runs outside shell, so a non-zero exit does not throw and the output is always handed to
        // the readback parser.
        CommandResult result = session.runShell(command.toString(), 60);
        return new SetupStatusReadback(result.output);
    }
}
