/*
 * Starts an HTTP server bound to the loopback address on the given port, sends every path to one
 * RemoteDebuggingHttpCommandsHandler, and runs requests on a cached thread pool. The version is
 * read once from a classpath properties file and cached for later calls.
 */
package daemon;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * The remote debugging daemon: an HTTP server on the loopback that the browser drives with ?command=... requests.
 * Arguments: [port, default 8787] [isSecure: tunnels to agents over TLS, default false].
 */
public class Daemon {
    private static final Logger log = Logger.getLogger(Daemon.class);
    public static final int DEFAULT_PORT = 8787;
    private static String version;

    public static void main(String[] args) throws IOException {
        // A non-numeric port throws NumberFormatException before anything is bound; args
        // {"9000","true"} give port 9000 with secure tunnels, and any second argument other than
        // true, ignoring case, means not secure.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        boolean isSecure = args.length > 1 && Boolean.parseBoolean(args[1]);
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new RemoteDebuggingHttpCommandsHandler(isSecure));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log.info("Remote debugging daemon " + getVersion() + " listening on 127.0.0.1:" + port + (isSecure ? " (secure)" : ""));
    }

    /**
     * Synchronized so that concurrent first calls load the file only once; a missing or unreadable
     * file is logged and the version is cached as unknown.
     */
    public static synchronized String getVersion() {
        if (version == null) {
            Properties properties = new Properties();
            try (InputStream in = Daemon.class.getResourceAsStream("/daemon-version.properties")) {
                properties.load(in);
            } catch (Exception e) {
                log.warn("Cannot read the daemon version", e);
            }
            version = properties.getProperty("version", "unknown");
        }
        return version;
    }
}
