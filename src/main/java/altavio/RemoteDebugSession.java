/*
 * Contract a heartbeat loop needs from a debug session: last heartbeat time, a stop flag, and the
 * device's identity, type and security.
 */
package altavio;

public interface RemoteDebugSession {
    void setLastHeartbeatTime(long lastHeartbeatTime);

    boolean shouldStopHeartbeatThread();

    boolean isSecured();

    void setStopHeartbeatThread(boolean stopHeartbeatThread);

    long getLastHeartbeatTime();

    String getDeviceId();

    String getDeviceType();
}
