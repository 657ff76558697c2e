/*
 * Runs the board script as a child process for tests. start builds its command line, optionally
 * passing the phone's certificate to trust, and fails unless the script exits with 0; stop runs
 * the script's stop command.
 */
package app.setup;

import android.content.Context;

import com.melleria.adb.AdbSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Starts and stops the stand-in board through the project's script (stubs/board.sh). */
public final class StandInBoard {
    /**
     * Every test connects to this host and port.
     */
    public static final String HOST = "192.168.77.2";
    public static final int PORT = 5555;

    /** The phone's identity, trusted by the board when trustPhone is set. */
    public static AdbIdentity start(boolean trustPhone, String... arguments) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The TLS context keeps the first identity it saw; each test has a new one.
        AdbSupport.tlsContext = null;
        AdbIdentity identity = AdbIdentity.load(context);
        // The script path is relative, so tests must run with the module directory as the working
        // directory.
        List<String> command = new ArrayList<>(Arrays.asList("bash", "../stubs/board.sh", "start"));
        if (trustPhone) {
            File certificate = File.createTempFile("phone", ".der");
            // The certificate is written in its DER encoding to a temp file, whose path follows
            // --trust.
            Files.write(certificate.toPath(), identity.certificate.getEncoded());
            command.addAll(Arrays.asList("--trust", certificate.getPath()));
        }
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        // CP passes the test classpath on to the script.
        builder.environment().put("CP", System.getProperty("java.class.path"));
        if (builder.start().waitFor() != 0) throw new IllegalStateException("stand-in board did not start");
        return identity;
    }

    public static void stop() throws Exception {
        // Waits for the script but ignores its exit status.
        new ProcessBuilder("bash", "../stubs/board.sh", "stop").inheritIO().start().waitFor();
    }
}
