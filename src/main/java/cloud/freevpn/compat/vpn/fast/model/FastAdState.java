/*
 * One in-memory ready flag shared by the process; it is false at start, is not saved, and is read
 * by FastSession.start.
 */
package cloud.freevpn.compat.vpn.fast.model;

public class FastAdState {

    private static final FastAdState INSTANCE = new FastAdState();

    private boolean ready;

    public static FastAdState getInstance() {
        return INSTANCE;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
