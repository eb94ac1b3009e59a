/*
 * Runs one shared loopback listener that acts as an ADB server for every device under remote
 * debugging. Each accepted connection runs on its own thread and reads the first length-prefixed
 * request. Device-list requests are answered from the registry. Any other request is replayed
 * through a new BaseForwarder tunnel to the named device, or to the first registered one, and
 * bytes are then relayed both ways. start registers a device and opens the listener only when none
 * is open; stop closes the listener, each tracked socket and the registry.
 */
package daemon.android;

import altavio.RemoteDebuggingSessionWithToken;

import forwarder.BaseForwarder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Serves the local ADB port for every device under remote debugging. Each local connection's first ADB request
 * decides the device whose tunnel it goes through; device lists are answered here.
 */
public class ADBForwarderHandler {
    private static final Logger log = Logger.getLogger(ADBForwarderHandler.class);
    private static final ADBForwarderHandler INSTANCE = new ADBForwarderHandler();

    private final State mState = new State();
    /**
     * Holds accepted clients and open tunnels so that stop can close them and end their relay
     * threads.
     */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;

    public static ADBForwarderHandler getInstance() {
        return INSTANCE;
    }

    public State getmState() {
        return mState;
    }

    public synchronized void start(String udid, int port, String agentUrl, boolean secured, String token) {
        // A later start with another port reuses the open listener, so the first port stays in use
        // until stop closes it.
        if (serverSocket == null || serverSocket.isClosed()) {
            try {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress("127.0.0.1", port));
                serverSocket = server;
            } catch (IOException e) {
                // A bind failure, such as the port being in use, surfaces unchecked before the
                // device is registered.
                throw new UncheckedIOException(e.getMessage(), e);
            }
            BaseForwarder.acceptEach(serverSocket, connections, this::handleConnection);
        }
        // Registering a udid again replaces its session but keeps its first place in the order,
        // and that order decides the default device.
        mState.devices.put(udid, new RemoteDebuggingSessionWithToken("android", null, -1, agentUrl, udid, token, secured));
        log.info("ADB forwarding for device " + udid + " to " + agentUrl);
    }

    public synchronized void stop() {
        IOUtils.closeQuietly(serverSocket);
        connections.forEach(IOUtils::closeQuietly);
        connections.clear();
        mState.devices.clear();
    }

    /**
     * Leaves the listener open even when no devices remain, and connections already tunneled to
     * this device keep running.
     */
    public void removeDevice(String udid) {
        mState.devices.remove(udid);
    }

    private void handleConnection(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            // An ADB request starts with four ASCII hex digits giving the payload length, as in
            // 000chost:devices with its 12-byte payload; a non-hex prefix throws and is caught
            // below.
            byte[] length = new byte[4];
            in.readFully(length);
            byte[] payload = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
            in.readFully(payload);
            String request = new String(payload, StandardCharsets.UTF_8);
            OutputStream out = client.getOutputStream();
            // Both forms get the short listing of each registered serial as "serial<TAB>device";
            // acceptEach closes the client once this handler returns.
            if (request.equals("host:devices") || request.equals("host:devices-l")) {
                StringBuilder list = new StringBuilder();
                mState.devices.keySet().forEach(udid -> list.append(udid).append("\tdevice\n"));
                out.write(reply("OKAY", list.toString()));
                return;
            }
            String serial = serialOf(request);
            // A request that names no serial, such as host:transport-any, goes to the earliest
            // registered device.
            RemoteDebuggingSessionWithToken target = serial != null ? mState.devices.get(serial) : mState.first();
            if (target == null) {
                out.write(reply("FAIL", serial != null ? "device '" + serial + "' not found" : "no devices"));
                return;
            }
            // The original prefix and payload are replayed first, so the agent side sees the whole
            // request before the relay starts.
            try (Socket tunnel = BaseForwarder.openTunnel(null, target.getAgentUrl(), target.isSecured(), target.getDeviceId(), target.getToken())) {
                connections.add(tunnel);
                tunnel.getOutputStream().write(length);
                tunnel.getOutputStream().write(payload);
                BaseForwarder.relay(client, tunnel);
                connections.remove(tunnel);
            }
        } catch (Exception e) {
            // Any failure, including a refused tunnel, ends only this connection.
            log.warn("ADB connection ended: " + e);
        }
    }

    /**
     * The serial that a request names: host:transport:S, host:tport:serial:S or host-serial:S:..., else null.
     */
    static String serialOf(String request) {
        if (request.startsWith("host:transport:")) {
            return request.substring("host:transport:".length());
        }
        if (request.startsWith("host:tport:serial:")) {
            return request.substring("host:tport:serial:".length());
        }
        if (request.startsWith("host-serial:")) {
            String rest = request.substring("host-serial:".length());
            // Keeps the text up to the last colon, so host-serial:emulator-5554:get-state gives
            // emulator-5554; with no colon the serial is empty and the lookup fails with "device
            // '' not found".
            return rest.substring(0, Math.max(rest.lastIndexOf(':'), 0));
        }
        return null;
    }

    private static byte[] reply(String status, String message) {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        // The reply is the status, four lowercase hex digits for the message's UTF-8 byte count,
        // then the message; FAIL with "no devices" gives FAIL000ano devices.
        return (status + String.format("%04x", body.length) + message).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The devices under remote debugging, in the order they started.
     */
    public static class State {
        /**
         * Synchronized because start, removeDevice and connection threads use it concurrently;
         * insertion order makes the first entry the default target.
         */
        private final Map<String, RemoteDebuggingSessionWithToken> devices = Collections.synchronizedMap(new LinkedHashMap<>());

        public int getDevicesCount() {
            return devices.size();
        }

        private RemoteDebuggingSessionWithToken first() {
            // Locks the map so that the emptiness check and the iterator see the same state.
            synchronized (devices) {
                return devices.isEmpty() ? null : devices.values().iterator().next();
            }
        }
    }
}
