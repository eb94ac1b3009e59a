/*
 * Keeps one shared timestamp of the last command; it starts at class load and is set to the
 * current time by updateLastCommandTime.
 */
package daemon;

/**
 * Records when the daemon last received a command.
 */
public class RDBLastAccessMonitor {
    private static final RDBLastAccessMonitor INSTANCE = new RDBLastAccessMonitor();
    /**
     * Volatile so that a write from one request thread is visible to other threads.
     */
    private volatile long lastCommandTime = System.currentTimeMillis();

    public static RDBLastAccessMonitor getInstance() {
        return INSTANCE;
    }

    public void updateLastCommandTime() {
        lastCommandTime = System.currentTimeMillis();
    }
}
