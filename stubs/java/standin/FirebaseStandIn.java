// Stand-in of the app's Firebase backend, for running and testing the app here: starts
// `node stubs/firebase/server.js` (firebase-server on https://127.0.0.2:443) as a child process of
// this JVM, from the project root, and ends it when the JVM exits.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FirebaseStandIn {

    public static final String HOST = "127.0.0.2";
    public static final int PORT = 443;
    private static boolean started;
    private static Process process;

    /** Starts the Firebase stand-in once per JVM and waits (up to 15 s) until it accepts connections. */
    public static synchronized void startOnce() {
        if (started) {
            return;
        }
        if (accepts()) {
            log("already listening on " + HOST + ":" + PORT);
            started = true;
            return;
        }
        if (!new File("stubs/firebase/node_modules").isDirectory()) {
            log("stubs/firebase/node_modules missing (run npm install in stubs/firebase); not started");
            return;
        }
        try {
            new File("target/standin").mkdirs();
            ProcessBuilder pb = new ProcessBuilder("node", "stubs/firebase/server.js");
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/standin/firebase.log")));
            process = pb.start();
            started = true;
            final Process p = process;
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    p.destroy();
                }
            });
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                if (accepts()) {
                    return;
                }
                if (!p.isAlive()) {
                    log("node exited with " + p.exitValue() + " (see target/standin/firebase.log)");
                    return;
                }
                Thread.sleep(100);
            }
            log("not listening on " + HOST + ":" + PORT + " after 15 s (see target/standin/firebase.log)");
        } catch (IOException e) {
            log("could not start node: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean accepts() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(HOST, PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    private static void log(String message) {
        System.err.println("[firebase stand-in] " + message);
    }
}
