/*
 * Drives the daemon's HTTP command interface for Android remote debugging against a CloudStandIn
 * with two devices and 600-second reservations, then checks the forwarded port 5037 with raw ADB
 * requests. All tests share one daemon and the fixed port 5037, so each test stops the sessions it
 * starts and frees the port for the next.
 */
package daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestNet.adb;
import static support.TestNet.command;

import altavio.RemoteDebuggingRequests;

import com.experitest.commons.os.OsType;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import support.TestNet;

public class AndroidDebuggingTest {
    private static final int ADB_PORT = 5037;
    private static int port;
    private static String cloud;

    @BeforeClass
    public static void startCloudAndDaemon() throws Exception {
        cloud = TestNet.startCloud("key1", 600, "U1:android", "U2:android");
        port = TestNet.freePort();
        Daemon.main(new String[] {String.valueOf(port)});
    }

    private static String start(String udid, String accessKey) throws Exception {
        // The query names the device, the cloud URL to reserve from and its access key.
        return command(port, "start&type=android&udid=" + udid + "&url=" + cloud + "&accessKey=" + accessKey);
    }

    @Test
    public void forwardsAdbToEachDeviceAndStopFreesThePort() throws Exception {
        assertEquals("200 ", start("U1", "key1"));
        // 000a is the hex length of the listing U1, tab, device, newline: 10 bytes.
        assertEquals("OKAY000aU1\tdevice\n", adb(ADB_PORT, "host:devices"));
        assertEquals("OKAYOKAYhi\n", adb(ADB_PORT, "host:transport:U1", "shell:echo hi"));
        assertEquals("400 START command is invalid as remote debugging is already running", start("U1", "key1"));

        assertEquals("200 ", start("U2", "key1"));
        // With both devices running, the daemon answers with one 20-byte list (0x14). It joins the
        // single line that each device's tunnel reports for itself.
        assertEquals("OKAY0014U1\tdevice\nU2\tdevice\n", adb(ADB_PORT, "host:devices-l"));
        // a named serial goes to that device's tunnel, whose device refuses any other serial
        assertTrue(adb(ADB_PORT, "host:tport:serial:U2", "shell:echo two").endsWith("two\n"));
        assertEquals("OKAY0000", adb(ADB_PORT, "host-serial:U2:features"));
        // U9 has no tunnel, so the daemon answers itself: 0015 is the length of "device 'U9' not
        // found", 21 bytes.
        assertEquals("FAIL0015device 'U9' not found", adb(ADB_PORT, "host:transport:U9"));
        // any other request goes to the first device
        assertEquals("OKAY00040029", adb(ADB_PORT, "host:version"));

        assertEquals("200 ", command(port, "check_if_device_running&udid=U1"));
        assertEquals("200 ", command(port, "stop&udid=U1"));
        // Stopping U1 leaves port 5037 open for U2; the port closes only when the last device
        // stops.
        assertEquals("OKAY000aU2\tdevice\n", adb(ADB_PORT, "host:devices"));
        assertEquals("200 ", command(port, "stop&udid=U2"));
        assertFalse(TestNet.isListening(ADB_PORT));
        assertEquals("400 CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device U1",
            command(port, "check_if_device_running&udid=U1"));
    }

    @Test
    public void startRdbForwardsFromAnAgentUrlAndToken() throws Exception {
        // The device is reserved here so the daemon gets only an agent URL and a token.
        // CloudStandIn serves tunnels on the same URL as its reserve call.
        String token = RemoteDebuggingRequests.reserveDevice(new URI(cloud), "U2", OsType.current(), "key1").getRight().getToken();
        assertEquals("400 Missing parameter in START remote debugging command", command(port, "start_rdb&type=android&udid=U2"));
        assertEquals("200 ", command(port, "start_rdb&type=android&udid=U2&agentUrl=" + cloud + "&token=" + token));
        assertEquals("OKAYOKAYrdb\n", adb(ADB_PORT, "host:transport:U2", "shell:echo rdb"));
        assertEquals("200 ", command(port, "stop&udid=U2"));
    }

    @Test
    public void heartbeatKeepsTheSessionAndItsAbsenceEndsIt() throws Exception {
        assertEquals("200 ", start("U1", "key1"));
        assertEquals("200 ", start("U2", "key1"));
        // Six heartbeats two seconds apart keep U1 alive for about 12 s. U2 gets none, and is
        // expected to have timed out by then.
        for (int i = 0; i < 6; i++) {
            assertEquals("200 ", command(port, "heartbeat&udid=U1"));
            Thread.sleep(2000);
        }
        assertEquals("200 ", command(port, "check_if_device_running&udid=U1"));
        assertTrue(command(port, "check_if_device_running&udid=U2").contains("No remote debugging session running"));
        assertEquals("400 Invalid HEARTBEAT command: Remote debugging session has not started yet for device U2",
            command(port, "heartbeat&udid=U2"));
        assertEquals("200 ", command(port, "stop&udid=U1"));
    }

    @Test
    public void failedStartsAnswerTheirMessages() throws Exception {
        assertEquals("400 Failed to reserve device for debugging", start("U1", "wrong"));
        assertEquals("400 Missing parameter in START command", command(port, "start&type=android&udid=U1"));
        // Captures the root logger's output during the failing starts, to check what the failure
        // log holds.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress("127.0.0.1", ADB_PORT));
            assertTrue(start("U1", "key1").startsWith("400 Address already in use"));
            assertTrue(command(port, "start_rdb&type=android&udid=U1&agentUrl=" + cloud + "&token=secret-token")
                .startsWith("400 Address already in use"));
        } finally {
            // Removed in finally so the appender does not stay on the root logger after this test.
            Logger.getRootLogger().removeAppender(appender);
        }
        // the failure is logged with the session, but not its token
        assertTrue(log.toString().contains("Error starting forwarding for rdb session"));
        assertFalse(log.toString().contains("secret-token"));
        assertTrue(command(port, "check_if_device_running&udid=U1").contains("No remote debugging session running"));
    }
}
