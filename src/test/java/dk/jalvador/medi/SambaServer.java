/*
 * Starts and stops the test Samba server by running the stubs scripts with bash, handing each the
 * absolute path of the scratch folder. It also exposes the account and the shared folder that
 * tests connect with.
 */
package dk.jalvador.medi;

import java.io.File;

/** Runs stubs/samba/start.sh and stop.sh: a real smbd on 127.0.0.1 with a share "share". */
public class SambaServer {
    public static final String user = "medi";
    public static final String password = "medipass";
    private final File scratch;

    public SambaServer(File scratch) {
        this.scratch = scratch;
    }

    /** The folder the share serves. */
    public File share() {
        return new File(scratch, "data");
    }

    public void start() throws Exception {
        run("stubs/samba/start.sh");
    }

    public void stop() throws Exception {
        run("stubs/samba/stop.sh");
    }

    private void run(String script) throws Exception {
        // inheritIO sends the script's output to the test log; a non-zero exit becomes an
        // exception, so a failed start stops the test class early.
        Process process = new ProcessBuilder("bash", script, scratch.getAbsolutePath()).inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException(script + " failed");
    }
}
