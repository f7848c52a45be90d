package oracle.commonx.windows.processor;

/**
 * What the instance tool of a home ({@code bin\oradim.exe}) does with the Windows service of a
 * database.
 */
public enum ServiceActionEnum {
    /**
     * Creates the service; the tool runs under the Windows credential of the configuration.
     */
    NEW,
    /**
     * Creates the service of a home whose user is a virtual account, which needs no credential.
     */
    NEW_NC,
    /**
     * Deletes the service.
     */
    DELETE
}
