/*
 * Runs remote debugging from the command line. It reserves the device through
 * RemoteDebuggingRequests and builds a DebugOnAgentWithToken aimed at the agent URL that the
 * reservation returns. It waits a bounded number of rounds for the debug to start, then polls the
 * session until the debug stops or the session ends. A shutdown hook stops the debug on Ctrl-C,
 * and the failures it handles print a message and exit with status 1.
 */
package cli;

import altavio.DebugOnAgentWithToken;
import altavio.RemoteDebuggingRequests;
import altavio.RemoteDebuggingResponse;
import altavio.RemoteDebuggingResponseStatus;

import com.experitest.commons.os.OsType;
import com.experitest.image.agent.InternalException;

import forwarder.BaseForwarder;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.commons.lang3.tuple.Pair;

import utils.SleepingBeauty;

/**
 * Console start: java -cp &lt;jar&gt; cli.RemoteDebuggingCli &lt;cloudUrl&gt; &lt;udid&gt; &lt;accessKey&gt;.
 * Reserves the device and debugs it on its agent until the reservation ends.
 */
public class RemoteDebuggingCli {
    private static final long POLL_MILLIS = 3000;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: RemoteDebuggingCli <cloudUrl> <udid> <accessKey>");
            System.exit(1);
        }
        String udid = args[1];
        String accessKey = args[2];
        try {
            Pair<RemoteDebuggingResponseStatus, RemoteDebuggingResponse> reply =
                RemoteDebuggingRequests.reserveDevice(new URI(args[0]), udid, OsType.current(), accessKey);
            if (!reply.getLeft().isReservationSuccess()) {
                System.err.println(reply.getLeft().getFailureString());
                System.exit(1);
            }
            RemoteDebuggingResponse reservation = reply.getRight();
            URI agent = new URI(reservation.getUrl());
            // TLS is used only when the agent URL's scheme is https, ignoring case; agentAddress
            // then defaults a missing port to 443, else to 80.
            boolean secured = "https".equalsIgnoreCase(agent.getScheme());
            InetSocketAddress address = BaseForwarder.agentAddress(agent, secured);
            DebugOnAgentWithToken debug = new DebugOnAgentWithToken(address.getHostString(), address.getPort(), reservation.getUrl(), udid,
                reservation.getDeviceType(), secured, reservation.getToken());
            // Registered before startDebug so that Ctrl-C at any later step still stops the debug;
            // at System.exit the hook calls stopDebug again after the explicit call.
            Runtime.getRuntime().addShutdownHook(new Thread(debug::stopDebug));
            try {
                debug.startDebug();
            } catch (ConnectException e) {
                System.err.println(debug.getFailureString() + ": " + e.getMessage());
                System.exit(1);
            }
            // Checks up to 30 times, with SleepingBeauty.sleep(100) between checks, and leaves as
            // soon as the debug reports it is running.
            for (int i = 0; i < 30 && !debug.isDebugging(); i++) {
                SleepingBeauty.sleep(100);
            }
            if (!debug.isDebugging()) {
                System.err.println(debug.getFailureString());
                System.exit(1);
            }
            // The local check runs first, so no liveness request is sent once the debug has
            // stopped; either condition failing ends the loop, with POLL_MILLIS between rounds.
            while (debug.isDebugging()
                && RemoteDebuggingRequests.isRemoteDebuggingSessionAlive(reservation.getUrl(), reservation.getToken(), secured, accessKey)) {
                SleepingBeauty.sleep(POLL_MILLIS);
            }
            debug.stopDebug();
            System.out.println("Remote debugging of " + udid + " ended");
            System.exit(0);
        } catch (InternalException e) {
            // Appends the cause only when there is one, giving "message: cause" or just "message".
            System.err.println(e.getMessage() + (e.getCause() != null ? ": " + e.getCause() : ""));
            System.exit(1);
        }
    }
}
