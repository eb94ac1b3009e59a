// Stand-in for the device cloud, its agents and their devices: servers and devices that can't be had here.
// java -cp <jar> stubs.CloudStandIn <port> <accessKey> <reservationSeconds> <udid>:<android|ios>...
// One listener on 127.0.0.1:port (TLS when javax.net.ssl.keyStore is set) serves the reserve and status calls
// and the agents' tunnels; behind a tunnel an Android device answers as its host's ADB server does for that one
// device, and an iOS device as its host's usbmuxd does.
package stubs;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {
    private final int port;
    private final String accessKey;
    private final long reservationSeconds;
    private final Map<String, String> deviceOs;
    private final Map<String, Reservation> reservations = new ConcurrentHashMap<>();
    private final boolean secured = System.getProperty("javax.net.ssl.keyStore") != null;

    public CloudStandIn(int port, String accessKey, long reservationSeconds, Map<String, String> deviceOs) {
        this.port = port;
        this.accessKey = accessKey;
        this.reservationSeconds = reservationSeconds;
        this.deviceOs = deviceOs;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> devices = new LinkedHashMap<>();
        for (int i = 3; i < args.length; i++) {
            int colon = args[i].lastIndexOf(':');
            devices.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        new CloudStandIn(Integer.parseInt(args[0]), args[1], Long.parseLong(args[2]), devices).start();
    }

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket server = secured ? serverSslContext().getServerSocketFactory().createServerSocket(port, 50, loopback)
            : new ServerSocket(port, 50, loopback);
        System.out.println("Device cloud stand-in on " + baseUrl() + " with devices " + deviceOs);
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "stand-in connection").start();
                } catch (IOException e) {
                    System.err.println("stand-in accept failed: " + e);
                }
            }
        }, "stand-in listener").start();
    }

    private static SSLContext serverSslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private String baseUrl() {
        return (secured ? "https" : "http") + "://127.0.0.1:" + port;
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            in.skipNBytes(Long.parseLong(headers.getOrDefault("content-length", "0")));
            String target = requestLine[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
            OutputStream out = socket.getOutputStream();
            if ("remote-debugging".equalsIgnoreCase(headers.get("upgrade"))) {
                tunnel(socket, query.get("udid"), query.get("token"));
            } else if (!("Bearer " + accessKey).equals(headers.get("authorization"))) {
                respond(out, 401, "Unauthorized", "{\"error\":\"wrong access key\"}");
            } else if (requestLine[0].equals("POST") && path.equals("/api/v1/remote-debug/reserve")) {
                reserve(out, query.get("device"));
            } else if (requestLine[0].equals("GET") && path.equals("/remote-debug/status")) {
                Reservation reservation = reservations.get(String.valueOf(query.get("token")));
                if (reservation == null) {
                    respond(out, 404, "Not Found", "{\"error\":\"unknown token\"}");
                } else {
                    respond(out, 200, "OK", "{\"data\":{\"status\":\"" + (reservation.ended() ? "RESERVATION_ENDED" : "RESERVED") + "\"}}");
                }
            } else {
                respond(out, 404, "Not Found", "{\"error\":\"unknown request\"}");
            }
        } catch (Exception e) {
            System.err.println("stand-in connection ended: " + e);
        }
    }

    private void reserve(OutputStream out, String udid) throws IOException {
        String os = udid == null ? null : deviceOs.get(udid);
        if (os == null) {
            respond(out, 404, "Not Found", "{\"error\":\"unknown device\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        reservations.put(token, new Reservation(udid, System.currentTimeMillis() + reservationSeconds * 1000));
        respond(out, 200, "OK", "{\"data\":{\"url\":\"" + baseUrl() + "\",\"reservation_left_in_seconds\":" + reservationSeconds
            + ",\"token\":\"" + token + "\",\"device\":{\"os\":\"" + os + "\",\"serialNumber\":\"" + udid + "\"}}}");
    }

    private void tunnel(Socket socket, String udid, String token) throws Exception {
        Reservation reservation = token == null ? null : reservations.get(token);
        OutputStream out = socket.getOutputStream();
        if (reservation == null || !reservation.udid.equals(udid) || reservation.ended()) {
            respond(out, 403, "Forbidden", "{\"error\":\"token refused\"}");
            return;
        }
        out.write("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: remote-debugging\r\n\r\n"
            .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        if (deviceOs.get(udid).equalsIgnoreCase("ios")) {
            new IosDevice(udid, socket).run();
        } else {
            new AndroidDevice(udid, socket).run();
        }
    }

    private static void respond(OutputStream out, int code, String reason, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static class Reservation {
        private final String udid;
        private final long endMillis;

        Reservation(String udid, long endMillis) {
            this.udid = udid;
            this.endMillis = endMillis;
        }

        boolean ended() {
            return System.currentTimeMillis() >= endMillis;
        }
    }

    /**
     * An Android device as the ADB server of its host answers for it: the requests adb sends for
     * `adb devices` and `adb -s U shell CMD`. A host query is answered and closed; a transport keeps the connection.
     */
    private static class AndroidDevice {
        private final String udid;
        private final Socket socket;

        AndroidDevice(String udid, Socket socket) {
            this.udid = udid;
            this.socket = socket;
        }

        void run() throws Exception {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] length = new byte[4];
            while (in.read(length, 0, 1) == 1) {
                in.readFully(length, 1, 3);
                byte[] payload = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
                in.readFully(payload);
                String request = new String(payload, StandardCharsets.UTF_8);
                if (request.equals("host:version")) {
                    // An ADB server answers host:version with its own version; this device always
                    // gives the same fixed reply and then closes.
                    out.write("OKAY00040029".getBytes(StandardCharsets.US_ASCII));
                    return;
                } else if (request.equals("host:features") || request.equals("host-serial:" + udid + ":features")) {
                    out.write("OKAY0000".getBytes(StandardCharsets.US_ASCII));
                    return;
                } else if (request.equals("host:devices") || request.equals("host:devices-l")) {
                    // An ADB server lists all its devices; this list always holds only this udid.
                    out.write(withLength("OKAY", udid + "\tdevice\n"));
                    return;
                } else if (request.equals("host:transport:" + udid) || request.equals("host:transport-any")) {
                    out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
                } else if (request.equals("host:tport:serial:" + udid) || request.equals("host:tport:any")) {
                    out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
                    // The transport id after OKAY is always 1 here, whereas the ADB server gives
                    // each device its own id.
                    out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(1).array());
                } else if (request.startsWith("shell:")) {
                    out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
                    // Unlike adb, which runs the command on the device, the command runs on this
                    // machine through /bin/sh, with its error output merged in.
                    Process process = new ProcessBuilder("/bin/sh", "-c", request.substring("shell:".length()))
                        .redirectErrorStream(true).start();
                    process.getInputStream().transferTo(out);
                    return;
                } else {
                    out.write(withLength("FAIL", "unsupported request for device " + udid + ": " + request));
                    return;
                }
                out.flush();
            }
        }

        private static byte[] withLength(String status, String message) {
            byte[] body = message.getBytes(StandardCharsets.UTF_8);
            return (status + String.format("%04x", body.length) + message).getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * An iOS device as the usbmuxd of its host answers for it; after a Connect it echoes every byte back,
     * standing in for the device's service.
     */
    private static class IosDevice {
        private final String udid;
        private final Socket socket;

        IosDevice(String udid, Socket socket) {
            this.udid = udid;
            this.socket = socket;
        }

        void run() throws Exception {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[16];
            while (in.read(header, 0, 1) == 1) {
                in.readFully(header, 1, 15);
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                byte[] body = new byte[fields.getInt(0) - 16];
                in.readFully(body);
                int tag = fields.getInt(12);
                String type = String.valueOf(((NSDictionary) PropertyListParser.parse(body)).get("MessageType"));
                if (type.equals("ListDevices")) {
                    NSDictionary reply = new NSDictionary();
                    // usbmuxd lists every attached device, each with its own DeviceID; this list
                    // holds only this device, always with DeviceID 1.
                    reply.put("DeviceList", new NSArray(attached()));
                    send(out, reply, tag);
                } else if (type.equals("Listen") || type.equals("Connect")) {
                    send(out, result(0), tag);
                    if (type.equals("Connect")) {
                        // The requested PortNumber is ignored: every Connect is echoed the same
                        // way.
                        in.transferTo(out);
                        return;
                    }
                    // Only this one Attached event is ever sent; no later attach or detach events
                    // follow, as they would from usbmuxd.
                    send(out, attached(), 0);
                } else {
                    send(out, result(1), tag);
                }
            }
        }

        private NSDictionary attached() {
            NSDictionary properties = new NSDictionary();
            properties.put("DeviceID", 1);
            properties.put("SerialNumber", udid);
            properties.put("ConnectionType", "USB");
            NSDictionary message = new NSDictionary();
            message.put("DeviceID", 1);
            message.put("MessageType", "Attached");
            message.put("Properties", (NSObject) properties);
            return message;
        }

        private static NSDictionary result(int number) {
            NSDictionary message = new NSDictionary();
            message.put("MessageType", "Result");
            message.put("Number", number);
            return message;
        }

        private static void send(OutputStream out, NSDictionary message, int tag) throws IOException {
            byte[] body = message.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
            out.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(16 + body.length).putInt(1).putInt(8).putInt(tag).array());
            out.write(body);
            out.flush();
        }
    }
}
