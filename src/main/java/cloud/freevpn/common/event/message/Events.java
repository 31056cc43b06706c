/*
 * Holder class for EventBus message types; ServerListUpdater posts ServerListChangedEvent after it
 * stores a list.
 */
package cloud.freevpn.common.event.message;

public class Events {

    /** Posted on EventBus when a new server list has been stored. */
    public static class ServerListChangedEvent {
    }
}
