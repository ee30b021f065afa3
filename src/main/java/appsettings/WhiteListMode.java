package appsettings;

public enum WhiteListMode {
    /** Clients in the stored IP list are let in. */
    PREDEFINED,
    /** The user is asked about a client outside the list. */
    ASK
}
