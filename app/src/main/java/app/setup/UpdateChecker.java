/*
 * Self-update over HTTPS. fetchUpdate reads a small JSON feed and returns a ReleaseInfo only for a
 * newer version this SDK level supports; downloadApk fetches that APK into the cache, checks its
 * size and SHA-256 against the feed, then verifyApk checks package name, version and signing
 * certificate against the installed app. Both requests share openHttpsConnection's settings, and
 * updateRunning is a shared flag that nothing here reads or sets.
 */
package app.setup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateChecker {
    private static final String UPDATE_URL = "https://updates.example/downloads/mobile/update.json";
    private static final String CANONICAL_PACKAGE = "com.obsarel.boardsetup.v2";
    /**
     * Lowercase hex SHA-256 of the one signing certificate that both the running app and the
     * download must carry, compared against toHex output.
     */
    private static final String SIGNING_KEY_DIGEST = "8d215f7ce723697c29cf26b240da0163d6b4816c8cc5588cd859293e3696c660";
    public static final AtomicBoolean updateRunning = new AtomicBoolean();

    public static ReleaseInfo fetchUpdate(Context context) throws IOException, PackageManager.NameNotFoundException, JSONException {
        HttpsURLConnection connection = openHttpsConnection(UPDATE_URL);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("Update server abhi available nahi hai");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The feed is capped at 16 KiB; checking before each write makes a larger body
                    // fail as invalid.
                    if (body.size() + read > 16384) throw new IOException("Invalid update feed");
                    body.write(buffer, 0, read);
                }
            }
            JSONObject root = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // A missing or false "available" means no update, returning null rather than failing.
            if (!root.optBoolean("available", false)) return null;
            ReleaseInfo release = new ReleaseInfo(root);
            int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Null also when the installed versionCode is not positive or the SDK is below minSdk;
            // installed 118 and release 119 on a new enough device returns the release.
            return release.versionCode > current && current > 0 && Build.VERSION.SDK_INT >= release.minSdk ? release : null;
        } finally {
            connection.disconnect();
        }
    }

    public static HttpsURLConnection openHttpsConnection(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK checks; identity encoding
        // asks for an uncompressed body so the bytes read are the file bytes.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    public static File downloadApk(Context context, ReleaseInfo release) throws IOException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        // The body goes to a .part file first; only a fully verified download is renamed to the
        // final name.
        File temporary = new File(context.getCacheDir(), "setup-update.part");
        // The feed's apkPath is appended to a fixed origin string.
        HttpsURLConnection connection = openHttpsConnection("https://updates.example" + release.apkPath);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("APK download nahi hua");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Size is checked while streaming, so a body longer than the advertised size
                    // or 32 MiB aborts before it is fully written.
                    if (total > release.bytes || total > 32 * 1024 * 1024) throw new IOException("APK size mismatch");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // After the stream ends the length must equal release.bytes exactly, which also
            // rejects a short body, and the lowercase hex digest must equal release.sha256.
            if (total != release.bytes || !release.sha256.equals(toHex(digest.digest()))) {
                throw new IOException("APK verification failed; install rok diya gaya");
            }
            verifyApk(context, temporary, release);
            File apk = new File(context.getCacheDir(), "setup-update.apk");
            // An older APK under the final name is removed first, since renameTo does not reliably
            // replace an existing file.
            if (apk.exists() && !apk.delete()) throw new IOException("Previous download could not be replaced");
            if (!temporary.renameTo(apk)) throw new IOException("APK storage unavailable");
            return apk;
        } finally {
            connection.disconnect();
            // Deletes the .part file on every failure path; after a successful rename it no longer
            // exists.
            if (temporary.exists()) temporary.delete();
        }
    }

    /** @noinspection deprecation*/
    public static void verifyApk(Context context, File apk, ReleaseInfo release) throws IOException, PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // API 28 and up reads signing-certificate info, older releases the legacy signatures
        // array; signingDigest reads whichever the flag filled.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        // The archive must match the feed's versionCode and version name, be strictly newer than
        // the installed app and carry the expected package name.
        if (archive == null || !CANONICAL_PACKAGE.equals(archive.packageName)
                || archive.versionCode != release.versionCode || !release.version.equals(archive.versionName)
                || archive.versionCode <= current.versionCode || current.versionCode <= 0) {
            throw new IOException("Wrong APK or old version; install blocked");
        }
        String archiveKey = signingDigest(archive);
        // Both the download and the running app must have the expected signer, so an install
        // signed with another key refuses every update.
        if (!SIGNING_KEY_DIGEST.equals(archiveKey) || !SIGNING_KEY_DIGEST.equals(signingDigest(current))) {
            throw new IOException("APK signing key mismatch; install blocked");
        }
    }

    /** @noinspection deprecation*/
    public static String signingDigest(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        // Exactly one signer is required; zero or several fail rather than one being picked.
        if (signatures == null || signatures.length != 1) throw new IOException("APK signature unavailable");
        return toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits: -1 becomes "ff",
        // 10 becomes "0a".
        for (byte hashByte : bytes) value.append(String.format(Locale.ROOT, "%02x", hashByte & 255));
        return value.toString();
    }
}
