package standin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a board's state (a device can't be had here): its Device Owner, users, installed
 * packages, policy flags and Device ID, and the board app's management answers built from them.
 */
public final class BoardState {
    public static final String BOARD_APP = "com.example.tv_block";
    public static final String OUR_ADMIN = "com.example.tv_block/.MyDeviceAdminReceiver";

    /** Admin component of the Device Owner, or null when the board has none. */
    public String deviceOwner;
    public final LinkedHashMap<Integer, String> users = new LinkedHashMap<>();
    /** Installed package to its versionCode. */
    public final Map<String, Integer> packages = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public String deviceId = newDeviceId();
    public boolean primaryUser = true;
    public boolean phone;
    public boolean wipeAuthority = true;
    public boolean factoryResetAllowed;
    public boolean provisioned;
    public int factoryResets;

    public BoardState() {
        users.put(0, "Owner");
    }

    public static String newDeviceId() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte value : bytes) id.append(String.format(Locale.ROOT, "%02x", value & 255));
        return id.toString();
    }

    public boolean ownedByBoardApp() {
        return OUR_ADMIN.equals(deviceOwner) && packages.containsKey(BOARD_APP);
    }

    /** The board app's setup_status JSON. */
    public synchronized String statusJson() {
        boolean owner = ownedByBoardApp();
        return "{\"device_id\":\"" + deviceId + "\",\"version\":\"1.19\",\"effective_status\":\""
                + (provisioned ? "PROTECTED" : "PENDING") + "\",\"owner\":" + owner
                + ",\"primary_user\":" + primaryUser + ",\"phone\":" + phone
                + ",\"wipe_authority\":" + wipeAuthority
                + ",\"uninstall_protected\":" + (owner && provisioned) + ",\"debugging_allowed\":" + owner
                + ",\"factory_reset_allowed\":" + factoryResetAllowed + ",\"token_saved\":false"
                + ",\"server_verified\":false,\"command_applied\":false,\"wifi_permission\":" + owner
                + ",\"wifi_permission_required\":true}";
    }

    /**
     * One management call; the answer maps setup_status to its JSON, or error to why it was
     * refused. A mutating call must name this board's Device ID.
     */
    public synchronized Map<String, String> call(String method, Map<String, String> extras) {
        Map<String, String> answer = new HashMap<>();
        if (!packages.containsKey(BOARD_APP)) {
            answer.put("error", "Board app installed nahi hai");
            return answer;
        }
        switch (method) {
            case "inspect":
                break;
            case "provision":
                if (!ownedByBoardApp()) {
                    answer.put("error", "Device Owner nahi hai");
                    return answer;
                }
                provisioned = true;
                break;
            case "reset_permission":
            case "factory_reset":
                if (!deviceId.equals(extras.get("expected_device_id"))) {
                    answer.put("error", "Device ID mismatch");
                    return answer;
                }
                if (method.equals("factory_reset")) {
                    if (!"ERASE_CONFIRMED_BOARD".equals(extras.get("confirm"))) {
                        answer.put("error", "Erase confirmation missing");
                        return answer;
                    }
                    // The board answers with its status as the erase starts.
                    answer.put("setup_status", statusJson());
                    answer.put("result", "OBSAREL_SETUP_READBACK");
                    factoryReset();
                    return answer;
                }
                String action = extras.get("action");
                if ("enable".equals(action)) factoryResetAllowed = true;
                else if ("disable".equals(action)) factoryResetAllowed = false;
                else if (!"status".equals(action)) {
                    answer.put("error", "Unsupported action");
                    return answer;
                }
                break;
            default:
                answer.put("error", "Unknown method " + method);
                return answer;
        }
        answer.put("setup_status", statusJson());
        answer.put("result", "OBSAREL_SETUP_READBACK");
        return answer;
    }

    /** The board forgets its setup: no owner, no board app, a new Device ID. */
    public synchronized void factoryReset() {
        factoryResets++;
        deviceOwner = null;
        packages.remove(BOARD_APP);
        users.keySet().removeIf(id -> id != 0);
        factoryResetAllowed = false;
        provisioned = false;
        deviceId = newDeviceId();
    }
}
