/*
 * Holds one token-based debug session: the device and agent connection details fixed in the
 * constructor, plus the heartbeat state exposed through RemoteDebugSession. Only the stop flag and
 * the heartbeat time change after construction.
 */
package altavio;

public class RemoteDebuggingSessionWithToken implements RemoteDebugSession {
    private final String deviceType;
    private final String host;
    private int remotePort;
    private final String agentUrl;
    private final String deviceId;
    /**
     * -1 marks that no heartbeat has been recorded yet; setLastHeartbeatTime stores any value
     * without checks.
     */
    private long lastHeartbeatTime = -1;
    private final boolean isSecured;
    // Checked by the running heartbeat thread to know when it should stop
    private volatile boolean stopHeartbeatThread = false;
    private final String token;

    public RemoteDebuggingSessionWithToken(String deviceType, String host, int port, String agentUrl,
                                           String deviceId, String token, boolean isSecured) {
        this.deviceType = deviceType;
        this.host = host;
        this.remotePort = port;
        this.agentUrl = agentUrl;
        this.deviceId = deviceId;
        this.token = token;
        this.isSecured = isSecured;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public void setLastHeartbeatTime(long lastHeartbeatTime) {
        this.lastHeartbeatTime = lastHeartbeatTime;
    }

    public boolean shouldStopHeartbeatThread() {
        return stopHeartbeatThread;
    }

    public void setStopHeartbeatThread(boolean stopHeartbeatThread) {
        // The field is volatile, so a stop set here is seen on the heartbeat thread's next check
        // without extra locking.
        this.stopHeartbeatThread = stopHeartbeatThread;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getHost() {
        return host;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getAgentUrl() {
        return agentUrl;
    }

    public boolean isSecured() {
        return isSecured;
    }

    public String getToken() {
        return token;
    }

    /**
     * Leaves the token out, so logging this object keeps it secret.
     */
    @Override
    public String toString() {
        return "RemoteDebuggingSessionWithToken{" +
            "deviceType='" + deviceType + '\'' +
            ", host='" + host + '\'' +
            ", remotePort=" + remotePort +
            ", agentUrl='" + agentUrl + '\'' +
            ", deviceId='" + deviceId + '\'' +
            ", lastHeartbeatTime=" + lastHeartbeatTime +
            ", isSecured=" + isSecured +
            ", stopHeartbeatThread=" + stopHeartbeatThread +
            '}';
    }
}
