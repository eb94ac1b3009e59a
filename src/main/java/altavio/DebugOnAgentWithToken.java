package altavio;

import cli.PrintOuts;

import com.experitest.image.agent.InternalException;

import forwarder.BaseForwarder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import utils.SleepingBeauty;

/**
 * The type Debug on agent.
 */
public class DebugOnAgentWithToken {
    private static Logger logger = Logger.getLogger(DebugOnAgentWithToken.class);
    private final String ip;
    private final int port;
    private final String agentURL;
    private final String udid;
    private AtomicBoolean isDebugging = new AtomicBoolean(false);
    private BaseForwarder forwarder = null;
    private String deviceType;
    private boolean isSecured;
    private String token;

    /**
     * Instantiates a new Debug on agent.
     *
     * @param ip       the ip
     * @param port     the port
     * @param agentURL the agent url
     * @param udid     the udid
     */
    public DebugOnAgentWithToken(String ip, int port, String agentURL, String udid, String deviceType, boolean isSecured, String token) {
        this.ip = ip;
        this.port = port;
        this.udid = udid;
        this.deviceType = deviceType;
        this.isSecured = isSecured;
        this.agentURL = agentURL;
        this.token = token;
    }

    /**
     * start the debugging session
     *
     * @throws ConnectException the connect exception
     */
    public void startDebug() throws ConnectException {
        // The flag is set by the monitor thread only once the forwarder is alive, so a forwarder that is
        // alive but not yet seen by the monitor is rejected too.
        if (isDebugging.get() || (forwarder != null && forwarder.isAlive())) {
            logger.warn("the device: " + udid + "already under debugging");
            throw new InternalException(null, "the device: " + udid + "already under debugging", "INTERNAL_ERROR");
        }

        // deviceType must be non-null. Any value other than "ios" (case-insensitive) takes the
        // android branch, which also listens on local port 5037.
        if (deviceType.equalsIgnoreCase("ios")) {
            forwarder = new BaseForwarder(null, new InetSocketAddress(ip, port), udid, port, agentURL, isSecured, "ios", token);
        } else {
            forwarder = new BaseForwarder(new InetSocketAddress(5037), new InetSocketAddress(ip, port), udid, port, agentURL, isSecured, "android", token);
        }

        startForwarding();
    }

    /**
     * A ConnectException closes the forwarder and is rethrown. Any other IOException closes it and
     * is thrown as an InternalException, so startDebug never returns without a session.
     */
    private void startForwarding() throws ConnectException {
        try {
            forwarder.run();
            startMonitoring();
            PrintOuts.printConnectionSuccessMessage(udid);
        } catch (ConnectException e) {
            logger.error("Failed to connect to RDB daemon");
            forwarder.close();
            throw e;
        } catch (IOException e) {
            logger.warn(e);
            forwarder.close();
            throw new InternalException(e, getFailureString(), "INTERNAL_ERROR");
        }
    }

    /**
     * stops the debugging session
     */
    public void stopDebug() {
        // The debugging flag is not cleared here. The monitor clears it when it sees the forwarder
        // no longer alive.
        try {
            if (forwarder != null) {
                forwarder.close();
            }
        } catch (Exception e) {
            logger.warn("remote debug failed to close forwarder", e);
        }
    }

    private void startMonitoring() {
        // Waits up to 10 x 100 ms (about 1 s) for the forwarder to come alive, then polls once a
        // second. The finally block always clears the flag, even if the forwarder never came up.
        Thread monitor = new Thread("ForwarderMonitor: " + udid) {
            public void run() {
                try {
                    for (int i = 0; i < 10; i++) {
                        if (forwarder != null && forwarder.isAlive()) {
                            setIsDebugging(true);
                            break;
                        }
                        SleepingBeauty.sleep(100);
                    }
                    while (forwarder != null && forwarder.isAlive()) {
                        SleepingBeauty.sleep(1000);
                    }
                } finally {
                    setIsDebugging(false);
                    logger.warn("ForwarderMonitor: " + udid + " exit");
                }
            }
        };
        monitor.start();
    }

    public String getFailureString() {
        return "Failed to start debugging on device with UDID: " + udid +
            " on Agent with IP : " + ip + " and port: " + port;
    }

    /**
     * Is debugging boolean.
     *
     * @return the boolean
     */
    public boolean isDebugging() {
        return isDebugging.get();
    }

    private void setIsDebugging(boolean isDebugging) {
        this.isDebugging.set(isDebugging);
    }
}
