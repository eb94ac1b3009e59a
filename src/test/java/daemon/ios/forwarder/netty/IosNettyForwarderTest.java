package daemon.ios.forwarder.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import altavio.RemoteDebuggingRequests;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.experitest.commons.os.OsType;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import support.TestNet;

public class IosNettyForwarderTest {
    private static final int USBMUXD_PORT = 27015;

    /**
     * keysAndValues alternates keys and values, so it must have even length.
     */
    private static void send(Socket socket, int tag, Object... keysAndValues) throws IOException {
        NSDictionary message = new NSDictionary();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        byte[] body = message.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
        // The header holds the total length including its own 16 bytes, two fixed values, and the
        // tag that the reply echoes. For example, a 200-byte body gives a length of 216.
        socket.getOutputStream().write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(16 + body.length).putInt(1).putInt(8).putInt(tag).array());
        socket.getOutputStream().write(body);
    }

    private static NSDictionary receive(Socket socket, int tag) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[16];
        in.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(tag, fields.getInt(12));
        // Field 0 counts the header too, so the body is 16 bytes shorter.
        byte[] body = new byte[fields.getInt(0) - 16];
        in.readFully(body);
        return (NSDictionary) PropertyListParser.parse(body);
    }

    private static Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", USBMUXD_PORT);
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * Connects through the forwarder and echoes bytes through the chosen device's tunnel; false when the tunnel refused.
     */
    private static boolean echoes(Object... route) throws Exception {
        try (Socket socket = connect()) {
            Object[] message = new Object[route.length + 4];
            message[0] = "MessageType";
            message[1] = "Connect";
            message[2] = "PortNumber";
            message[3] = 62078;
            // Route keys follow the fixed Connect fields, so echoes() with no arguments sends a
            // Connect without DeviceID or PairRecordID.
            System.arraycopy(route, 0, message, 4, route.length);
            send(socket, 7, message);
            try {
                assertEquals(0, receive(socket, 7).get("Number").toJavaObject());
            } catch (EOFException e) {
                // The forwarder ends the connection without a result when the device's tunnel is
                // refused.
                return false;
            }
            socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            // readNBytes waits for all 4 bytes unless the stream ends first, so a short echo fails
            // the comparison.
            byte[] echo = socket.getInputStream().readNBytes(4);
            return new String(echo, StandardCharsets.US_ASCII).equals("ping");
        }
    }

    @Test
    public void listsDevicesAndRoutesFramesToTheirTunnels() throws Exception {
        String cloud = TestNet.startCloud("key1", 600, "I1:ios", "I2:ios");
        String token = RemoteDebuggingRequests.reserveDevice(new URI(cloud), "I1", OsType.current(), "key1").getRight().getToken();
        IosNettyForwarder forwarder = IosNettyForwarder.getInstance();
        forwarder.start("I1", USBMUXD_PORT, cloud, false, token);
        // I2's agent refuses this token, so a frame routed to I2 ends its connection
        forwarder.start("I2", USBMUXD_PORT, cloud, false, "not-issued");

        try (Socket socket = connect()) {
            send(socket, 3, "MessageType", "ListDevices");
            NSObject[] list = ((NSArray) receive(socket, 3).get("DeviceList")).getArray();
            // CloudStandIn reports every device as DeviceID 1, so DeviceID 2 for I2 shows that the
            // forwarder numbers devices itself, in start order.
            assertEquals(2, list.length);
            NSDictionary second = (NSDictionary) ((NSDictionary) list[1]).get("Properties");
            assertEquals("I2", second.get("SerialNumber").toJavaObject());
            assertEquals(2, second.get("DeviceID").toJavaObject());
        }
        try (Socket socket = connect()) {
            send(socket, 4, "MessageType", "Listen");
            assertEquals(0, receive(socket, 4).get("Number").toJavaObject());
            // After the Listen result, Attached events arrive with tag 0, the first of them for
            // I1.
            assertEquals("I1", ((NSDictionary) receive(socket, 0).get("Properties")).get("SerialNumber").toJavaObject());
            assertEquals("Attached", receive(socket, 0).get("MessageType").toJavaObject());
        }

        assertTrue(echoes("DeviceID", 1));
        assertFalse(echoes("DeviceID", 2));
        assertFalse(echoes("PairRecordID", "I2"));
        // With no route the Connect still echoes, so it reached I1's tunnel, the only one that
        // accepts.
        assertTrue(echoes());

        forwarder.removeDevice("I1");
        // Removing I1 keeps port 27015 open for I2; removing the last device closes it.
        assertTrue(TestNet.isListening(USBMUXD_PORT));
        forwarder.removeDevice("I2");
        assertFalse(TestNet.isListening(USBMUXD_PORT));
    }
}
