package support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.CloudStandIn;

/**
 * Loopback helpers for the tests: free ports, daemon commands, ADB requests and the device-cloud stand-in.
 */
public class TestNet {

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static boolean isListening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the stand-in on a free port and returns its URL.
     */
    public static String startCloud(String accessKey, long seconds, String... devices) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String device : devices) {
            map.put(device.split(":")[0], device.split(":")[1]);
        }
        int port = freePort();
        new CloudStandIn(port, accessKey, seconds, map).start();
        boolean secured = System.getProperty("javax.net.ssl.keyStore") != null;
        return (secured ? "https" : "http") + "://127.0.0.1:" + port;
    }

    /**
     * Sends a command to the daemon and returns "code body".
     */
    public static String command(int daemonPort, String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + daemonPort + "/?command=" + query).openConnection();
        int code = connection.getResponseCode();
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return code + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Sends ADB requests on one connection to the local port and returns all that comes back until it closes.
     */
    public static String adb(int port, String... requests) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            for (String request : requests) {
                socket.getOutputStream().write((String.format("%04x", request.length()) + request).getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            socket.getInputStream().transferTo(reply);
            return reply.toString(StandardCharsets.ISO_8859_1);
        }
    }
}
