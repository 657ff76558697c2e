/*
 * Turns the text output of an instrumentation run on the board into fixed status flags. The
 * constructor checks the raw output for its success markers, then extracts exactly one
 * setup_status JSON line and reads its fields. Any failure throws, so a built object always holds
 * a complete readback. The boolean methods combine the flags, and describe turns them into a
 * user-facing summary.
 */
package app.setup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SetupStatusReadback {
    public final String deviceId;
    public final String version;
    public final boolean owner;
    public final boolean uninstallProtected;
    public final boolean debuggingAllowed;
    public final boolean factoryResetAllowed;
    public final boolean tokenSaved;
    public final boolean serverVerified;
    public final boolean commandApplied;
    public final boolean wifiPermission;
    public final boolean wifiPermissionRequired;

    public SetupStatusReadback(String instrumentationOutput) throws JSONException {
        String startupErrorMarker = "INSTRUMENTATION_RESULT: error=";
        // Rejected when an error result is present, when the text "INSTRUMENTATION_CODE: -1" is
        // absent, or when the readback marker is missing. The error message quotes at most 320
        // characters, with runs of line breaks folded into single spaces.
        if (instrumentationOutput.contains(startupErrorMarker) || !instrumentationOutput.contains("INSTRUMENTATION_CODE: -1") || !instrumentationOutput.contains("result=OBSAREL_SETUP_READBACK")) {
            String compacted = instrumentationOutput.replaceAll("[\\r\\n]+", " ");
            throw new IllegalArgumentException("Board status readback nahi mila. v1.14 setup/update aur Device Owner check karein. " + compacted.substring(0, Math.min(320, compacted.length())));
        }
        // Multiline mode anchors the match to a whole line, and the optional \r lets CRLF output
        // match. The JSON is everything after the equals sign.
        Matcher payloadMatcher = Pattern.compile("(?m)^INSTRUMENTATION_RESULT: setup_status=(.+)\\r?$").matcher(instrumentationOutput);
        if (!payloadMatcher.find()) throw new IllegalArgumentException("Board status missing");
        JSONObject status = new JSONObject(payloadMatcher.group(1));
        // A second matching line is rejected as ambiguous rather than letting one silently win.
        if (payloadMatcher.find()) throw new IllegalArgumentException("Ambiguous board status");
        deviceId = status.getString("device_id");
        if (!deviceId.matches("[0-9a-fA-F]{16}")) throw new SecurityException("App Device ID invalid");
        version = status.getString("version");
        // read but not kept; getString still fails when the field is missing
        status.getString("effective_status");
        status.optString("error", "");
        owner = status.getBoolean("owner");
        uninstallProtected = status.getBoolean("uninstall_protected");
        debuggingAllowed = status.getBoolean("debugging_allowed");
        factoryResetAllowed = status.getBoolean("factory_reset_allowed");
        tokenSaved = status.getBoolean("token_saved");
        serverVerified = status.getBoolean("server_verified");
        commandApplied = status.getBoolean("command_applied");
        wifiPermission = status.getBoolean("wifi_permission");
        // A missing wifi_permission_required counts as true, so the wifi check then applies.
        wifiPermissionRequired = status.optBoolean("wifi_permission_required", true);
    }

    public boolean isLocalSetupProtected() {
        // wifiPermission only matters when it is required. With required false, the last term is
        // true.
        return owner && uninstallProtected && debuggingAllowed && (!wifiPermissionRequired || wifiPermission);
    }

    public boolean isCommandVerified() {
        return isLocalSetupProtected()
                && tokenSaved && serverVerified && commandApplied;
    }

    public String describe() {
        String serverState = !tokenSaved ? "Token abhi pending; board par server ka code bharein"
                : serverVerified && commandApplied ? "Server command verified" : "Token saved; server operator status confirm kare";
        return "Board v" + version
                + "\nApp uninstall protection: " + (owner && uninstallProtected ? "verified" : "pending / not verified")
                + "\nFactory-reset permission: " + (factoryResetAllowed ? "ENABLED" : "DISABLED")
                + "\n" + serverState
                + (isLocalSetupProtected() ? "" : "\nLocal setup ki kuch permission/protection verify nahi hui; complete nahi maana gaya.");
    }
}
