/*
 * Immutable snapshot published through CoreVpnService.STATE, with a new one made for every change.
 * runningTime is the count of connecting ticks and is 0 in every other state the service sets.
 */
package cloud.freevpn.core.bean;

/**
 * A state of the core (CoreStates), its error (CoreErrors) and the seconds it has been running.
 */
public class CoreServiceState {

    private final int state;
    private final int errorState;
    private final int runningTime;

    public CoreServiceState(int state, int errorState, int runningTime) {
        this.state = state;
        this.errorState = errorState;
        this.runningTime = runningTime;
    }

    public int getState() {
        return state;
    }

    public int getErrorState() {
        return errorState;
    }

    public int getRunningTime() {
        return runningTime;
    }
}
