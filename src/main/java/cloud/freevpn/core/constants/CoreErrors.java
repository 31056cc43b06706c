/*
 * Error codes carried in CoreServiceState; CoreVpnService sets NONE, CONNECT_TIMEOUT,
 * HANDSHAKE_TIMEOUT or PROCESS_EXIT according to the step in which a connection ended.
 */
package cloud.freevpn.core.constants;

public class CoreErrors {

    public static final int NONE = 0;
    public static final int CONNECT_TIMEOUT = 1;
    public static final int HANDSHAKE_TIMEOUT = 2;
    public static final int PROCESS_EXIT = 3;
    public static final int NEED_REBOOT = 4;
    public static final int ESTABLISH_FAILED = 5;
    public static final int NOT_SUPPORTED = 6;
}
