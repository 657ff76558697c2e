/*
 * Tests the update check and the download against a local UpdateServer that serves in-memory
 * files. feed writes the update.json the activity reads, open starts a check, and settle waits for
 * it and returns the status text. The APK is 4096 bytes of value 7, and its SHA-256 goes into the
 * feed, so each edit to the feed or to the served APK targets one check.
 */
package app.setup;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.obsarel.boardsetup.SetupUpdateActivity;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String APK_PATH = "/downloads/mobile/apks/Obsarel-Board-Setup-v1.1-release.apk";
    UpdateServer server;
    byte[] apk = new byte[4096];

    @Before public void startServer() throws Exception {
        server = new UpdateServer("../stubs/update-server.p12");
        Arrays.fill(apk, (byte) 7);
    }

    @After public void stopServer() {
        server.stop();
    }

    /**
     * changes is a ';'-separated list of "old=>new" edits applied with String.replace to every
     * occurrence; an empty string leaves the feed as built. Example: the edit that swaps
     * "available":true for "available":false turns the update off.
     */
    void feed(String changes) throws Exception {
        String sha = UpdateChecker.toHex(MessageDigest.getInstance("SHA-256").digest(apk));
        String json = "{\"available\":true,\"package\":\"com.obsarel.boardsetup.v2\",\"version_code\":2,\"min_sdk\":26,"
                + "\"version\":\"1.1\",\"apk_path\":\"" + APK_PATH + "\",\"sha256\":\"" + sha + "\",\"bytes\":4096,\"notes\":\"Naye fixes\"}";
        for (String change : changes.split(";")) {
            if (!change.isEmpty()) json = json.replace(change.split("=>")[0], change.split("=>")[1]);
        }
        server.files.put("/downloads/mobile/update.json", json.getBytes("UTF-8"));
    }

    static String settle(SetupUpdateActivity activity) throws Exception {
        // Waits while the progress view is visible, up to 200 rounds of 50 ms, about 10 seconds,
        // idling the main looper each time.
        for (int i = 0; i < 200 && activity.progressView.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return activity.statusText.getText().toString();
    }

    static SetupUpdateActivity open() {
        return Robolectric.buildActivity(SetupUpdateActivity.class).setup().get();
    }

    @Test public void feedDecidesWhatIsShown() throws Exception {
        feed("");
        assertEquals("New version 1.1 is available.\nNaye fixes", settle(open()));
        feed("\"available\":true=>\"available\":false");
        assertEquals("No new update.", settle(open()));
        // Each bad feed changes one field: the package name, the APK path's version against
        // version 1.1, or a sha256 with two extra uppercase characters. Each must give the generic
        // failure, and bad serves as the assertion message.
        for (String bad : new String[]{"boardsetup.v2=>boardsetup.v3", "v1.1-release=>v1.2-release", "\"sha256\":\"=>\"sha256\":\"AB"}) {
            feed(bad);
            assertEquals(bad, "Could not check for updates. Check the internet and try again.", settle(open()));
        }
    }

    @Test public void downloadIsCheckedBeforeAndAtThePackage() throws Exception {
        feed("");
        // 4096 zero bytes do not match the published hash, so the download check refuses them.
        server.files.put(APK_PATH, new byte[4096]);
        SetupUpdateActivity activity = open();
        settle(activity);
        activity.updateButton.performClick();
        assertEquals("Update not verified/installed. Check again. APK verification failed; install stopped", settle(activity));

        // Now the bytes match the hash, so the refusal with a different message comes from the
        // later package check.
        server.files.put(APK_PATH, apk);
        activity.updateButton.performClick();
        assertEquals("Update not verified/installed. Check again. Wrong APK or old version; install blocked", settle(activity));
    }
}
