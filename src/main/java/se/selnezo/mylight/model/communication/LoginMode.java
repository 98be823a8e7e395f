package se.selnezo.mylight.model.communication;

/**
 * Class LoginMode
 * <p>
 * This class contains different login modes used during commands towards slaves.
 */
public class LoginMode {
    /**
     * These are plain int values rather than an enum, so any int can be passed where a mode is
     * expected; only 0 to 6 are defined.
     */
    public static final int eLoginModeGuestWithPIR = 0;  // Login as guest using pir
    public static final int eLoginModeProfile = 1;       // Login using customer PIN
    public static final int eLoginModeSecurity = 2;      // Login using security PIN
    public static final int eLoginModeIdle = 3;          // Login when no commands are active
    public static final int eLoginModeCommissioner = 4;  // Login as commissioner
    public static final int eLoginModeUnauthorized = 5;  // Login when an operation that requires authorization is done.
    /**
     * Unlike the other modes, this one carries no credentials.
     */
    public static final int eLoginAutoConnect = 6;       // Login to allow autoconnect. No credentials needed.
}
