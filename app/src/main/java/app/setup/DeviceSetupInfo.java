package app.setup;

import java.util.ArrayList;

public final class DeviceSetupInfo {
    public String token;
    public int timeoutMs;
    public String type;
    public String address;
    public int port;
    public ArrayList<UserProfile> profiles;
    public String deviceOwner;
    public String user;
    public String label;
    public int pairingPort;

    /** Profiles other than user 0, only while the board has no Device Owner. */
    public ArrayList<UserProfile> getRemovableProfiles() {
        ArrayList<UserProfile> result = new ArrayList<>();
        // deviceOwner must not be null. Any value other than "none" gives an empty list, and user 0
        // is never included.
        if (deviceOwner.equals("none")) {
            for (UserProfile profile : profiles) {
                if (profile.userId != 0) {
                    result.add(profile);
                }
            }
        }
        return result;
    }

    public String toKey() {
        return type + "|" + address + "|" + user + "|" + label + "|" + pairingPort;
    }
}
