/*
 * Parses update metadata from a JSON object and throws unless every field passes its checks, so a
 * built instance holds only validated values. Missing required keys throw JSONException. Failed
 * checks throw IllegalArgumentException. notes alone is optional and defaults to empty.
 */
package app.setup;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseInfo {
    public final int versionCode;

    public final int minSdk;
    public final String version;
    public final String apkPath;
    public final String sha256;
    public final long bytes;
    public final String notes;

    public ReleaseInfo(JSONObject json) throws JSONException {
        versionCode = json.getInt("version_code");
        minSdk = json.getInt("min_sdk");
        version = json.getString("version");
        apkPath = json.getString("apk_path");
        sha256 = json.getString("sha256");
        bytes = json.getLong("bytes");
        notes = json.optString("notes", "");
        if (!"com.obsarel.boardsetup.v2".equals(json.getString("package")) || versionCode < 1
                || version == null || !version.matches("[0-9]+(?:\\.[0-9]+){1,3}")) {
            throw new IllegalArgumentException("Invalid release identity");
        }
        String versionTag = "v" + version;
        if (apkPath == null || !apkPath.matches("/downloads/mobile/apks/Obsarel-Board-Setup-"
                + "v[0-9]+(?:\\.[0-9]+){1,3}-release\\.apk")) {
            throw new IllegalArgumentException("Untrusted update path");
        }
        // The path must name this exact version: "1.14" requires
        // "/downloads/mobile/apks/Obsarel-Board-Setup-v1.14-release.apk".
        if (!apkPath.equals("/downloads/mobile/apks/Obsarel-Board-Setup-" + versionTag + "-release.apk")) throw new IllegalArgumentException("Version/path mismatch");
        // sha256 must be 64 lowercase hex digits. Size must fall within 1024 to 33,554,432 bytes
        // (32 MiB). minSdk must be within 26 to 100.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}") || bytes < 1024 || bytes > 33_554_432
                || minSdk < 26 || minSdk > 100) throw new IllegalArgumentException("Invalid release metadata");
    }
}
