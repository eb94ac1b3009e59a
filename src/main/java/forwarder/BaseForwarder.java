package forwarder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Forwards a local port to a device on an agent: every local connection gets its own tunnel to the agent.
 * The static methods open such a tunnel and relay two sockets, for every forwarder.
 */
public class BaseForwarder implements Closeable {
    private static final Logger log = Logger.getLogger(BaseForwarder.class);
    private static final int USBMUXD_PORT = 27015;

    private final InetSocketAddress local;
    private final InetSocketAddress remote;
    private final String udid;
    private final int port;
    private final String agentURL;
    private final boolean isSecured;
    private final String type;
    private final String token;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket serverSocket;

    public BaseForwarder(InetSocketAddress local, InetSocketAddress remote, String udid, int port, String agentURL,
                         boolean isSecured, String type, String token) {
        this.local = local;
        this.remote = remote;
        this.udid = udid;
        this.port = port;
        this.agentURL = agentURL;
        this.isSecured = isSecured;
        this.type = type;
        this.token = token;
    }

    /**
     * Checks that the agent accepts the token with one tunnel, then listens on the local address and returns.
     */
    public void run() throws IOException {
        openTunnel(remote, agentURL, isSecured, udid, token).close();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(local != null ? local : new InetSocketAddress("127.0.0.1", USBMUXD_PORT));
        serverSocket = server;
        log.info("Forwarding " + type + " device " + udid + " from " + server.getLocalSocketAddress() + " to " + agentURL + " port " + port);
        acceptEach(server, connections, this::forward);
    }

    /**
     * Accepts connections on a daemon thread until the server closes; each runs the handler on a thread of its own
     * and stays in connections, so that closing them ends it, until the handler returns.
     */
    public static void acceptEach(ServerSocket server, Set<Socket> connections, Consumer<Socket> handler) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    connections.add(client);
                    Thread thread = new Thread(() -> {
                        try {
                            handler.accept(client);
                        } finally {
                            IOUtils.closeQuietly(client);
                            connections.remove(client);
                        }
                    }, "Forwarded connection " + client.getPort());
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    log.debug("Stopped accepting on " + server.getLocalSocketAddress() + ": " + e);
                }
            }
        }, "Acceptor on " + server.getLocalSocketAddress());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void forward(Socket client) {
        try (Socket tunnel = openTunnel(remote, agentURL, isSecured, udid, token)) {
            connections.add(tunnel);
            relay(client, tunnel);
            connections.remove(tunnel);
        } catch (IOException e) {
            log.warn("Tunnel to " + agentURL + " for " + udid + " failed: " + e);
        }
    }

    public boolean isAlive() {
        ServerSocket server = serverSocket;
        return server != null && !server.isClosed();
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(serverSocket);
        connections.forEach(IOUtils::closeQuietly);
        connections.clear();
    }

    /**
     * Opens a tunnel to the device udid on the agent: connects to remote (the agent URL's host and port when
     * null), over TLS with the host name checked when secured, and asks for the upgrade. On its 101 the socket
     * carries the device's own bytes; any other status is an IOException naming it.
     */
    public static Socket openTunnel(InetSocketAddress remote, String agentURL, boolean secured, String udid, String token)
        throws IOException {
        URI uri = URI.create(agentURL);
        if (remote == null) {
            remote = agentAddress(uri, secured);
        }
        Socket socket = new Socket();
        try {
            socket.connect(remote, 10000);
            if (secured) {
                SSLSocket sslSocket = (SSLSocket) sslContext().getSocketFactory()
                    .createSocket(socket, remote.getHostString(), remote.getPort(), true);
                SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(parameters);
                sslSocket.startHandshake();
                socket = sslSocket;
            }
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String request = "GET " + path + "?udid=" + encode(udid) + "&token=" + encode(token) + " HTTP/1.1\r\n"
                + "Host: " + remote.getHostString() + ":" + remote.getPort() + "\r\n"
                + "Connection: Upgrade\r\nUpgrade: remote-debugging\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            String statusLine = readLine(in);
            while (!readLine(in).isEmpty()) {
                // the headers of the reply carry nothing the tunnel needs
            }
            String[] parts = statusLine.split(" ", 3);
            if (parts.length < 2 || !parts[1].equals("101")) {
                throw new IOException("Agent refused the tunnel for " + udid + ": " + statusLine);
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * The agent URL's host and port; without a port, the default one of https when secured, else of http.
     */
    public static InetSocketAddress agentAddress(URI agentURL, boolean secured) {
        return new InetSocketAddress(agentURL.getHost(), agentURL.getPort() != -1 ? agentURL.getPort() : secured ? 443 : 80);
    }

    /**
     * Copies bytes both ways between the two sockets until either closes, then closes both.
     */
    public static void relay(Socket first, Socket second) {
        Thread back = new Thread(() -> copy(second, first), "Relay " + second.getRemoteSocketAddress());
        back.setDaemon(true);
        back.start();
        copy(first, second);
    }

    private static void copy(Socket from, Socket to) {
        try {
            IOUtils.copy(from.getInputStream(), to.getOutputStream(), 16384);
        } catch (IOException e) {
            log.debug("Relay ended: " + e);
        } finally {
            IOUtils.closeQuietly(from);
            IOUtils.closeQuietly(to);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try {
            return SSLContext.getDefault();
        } catch (Exception e) {
            throw new IOException("No default SSL context", e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("Agent closed the connection before its reply");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
