package altavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.experitest.commons.os.OsType;
import com.experitest.image.agent.InternalException;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.support.RemoteInvocation;

import support.TestNet;

public class ClientSideTest {
    /**
     * URL of the CloudStandIn server. It answers the reserve and status calls and the agents'
     * tunnels on one port, accepts only key1, and ends each reservation after 2 seconds.
     */
    private static String cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = TestNet.startCloud("key1", 2, "U1:android");
    }

    private static RemoteDebuggingResponse reserve() {
        return RemoteDebuggingRequests.reserveDevice(URI.create(cloud), "U1", OsType.current(), "key1").getRight();
    }

    private static DebugOnAgentWithToken debug(int agentPort, String token) {
        return new DebugOnAgentWithToken("127.0.0.1", agentPort, cloud, "U1", "android", false, token);
    }

    @Test
    public void debugOnAgentWithTokenForwardsAdbUntilStopped() throws Exception {
        RemoteDebuggingResponse reservation = reserve();
        DebugOnAgentWithToken debug = debug(URI.create(reservation.getUrl()).getPort(), reservation.getToken());
        debug.startDebug();
        // The 2-second reservation must still be running when any tunnel is opened for it, because
        // an ended reservation's tunnel is refused.
        Thread.sleep(300);
        assertTrue(debug.isDebugging());
        // Trace of the reply: host:transport:U1 gets OKAY and keeps the connection, and shell:echo
        // hi gets OKAY and then the output. The device then closes the connection, which ends
        // adb().
        assertEquals("OKAYOKAYhi\n", TestNet.adb(5037, "host:transport:U1", "shell:echo hi"));
        debug.stopDebug();
        // After stopping, nothing may listen on the ADB port 5037.
        Thread.sleep(1500);
        assertFalse(debug.isDebugging());
        assertFalse(TestNet.isListening(5037));
    }

    @Test
    public void startDebugFailsWithoutAgentOrToken() throws Exception {
        try {
            // freePort() closes its socket before returning, so the connect to that port is
            // refused.
            debug(TestNet.freePort(), "any").startDebug();
            fail("no agent listens there");
        } catch (ConnectException expected) {
        }
        // The CloudStandIn port accepts tunnels but answers 403 to a token it never issued, which
        // is expected here as InternalException.
        DebugOnAgentWithToken refused = debug(URI.create(cloud).getPort(), "not-issued");
        try {
            refused.startDebug();
            fail("the agent refuses a token it did not issue");
        } catch (InternalException expected) {
        }
        assertFalse(refused.isDebugging());
        assertFalse(TestNet.isListening(5037));
    }

    @Test
    public void sessionIsAliveUntilTheReservationEnds() throws Exception {
        RemoteDebuggingResponse reservation = reserve();
        assertTrue(RemoteDebuggingRequests.isRemoteDebuggingSessionAlive(reservation.getUrl(), reservation.getToken(), false, "key1"));
        // 2100 ms outlasts the 2-second reservation, so the status becomes RESERVATION_ENDED.
        Thread.sleep(2100);
        assertFalse(RemoteDebuggingRequests.isRemoteDebuggingSessionAlive(reservation.getUrl(), reservation.getToken(), false, "key1"));
        try {
            RemoteDebuggingRequests.getRemoteDebugStatus(reservation.getUrl(), "unknown", false, "key1");
            fail("an unknown token has no status");
        } catch (InternalException expected) {
        }
    }

    @Test
    public void requestExecutorHasTheGivenReadTimeout() throws Exception {
        // The socket is bound but never accepted from. The connect still completes through the
        // backlog, but no reply comes, so only a timeout can end the request.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/service";
            HttpInvokerClientConfiguration config = new HttpInvokerClientConfiguration() {
                public String getServiceUrl() {
                    return url;
                }

                public String getCodebaseUrl() {
                    return null;
                }
            };
            long started = System.currentTimeMillis();
            try {
                CloudRequestBuilder.createRequestExec(1000, 500).executeRequest(config, new RemoteInvocation());
                fail("the server never answers");
            } catch (SocketTimeoutException expected) {
                // Ending well under 3 s shows that the given timeouts of 1000 and 500 ms ended the
                // wait.
                assertTrue(System.currentTimeMillis() - started < 3000);
            }
        }
    }
}
