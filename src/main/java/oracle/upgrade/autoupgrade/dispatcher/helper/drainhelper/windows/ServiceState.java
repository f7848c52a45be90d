package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

/**
 * Represents the various states a windows service can be in.
 */
public enum ServiceState {
    /**
     * Values are returned by WindowsServiceReporter.getServiceStatus and checked by the create,
     * start and delete steps.
     */
    RUNNING,
    STOPPED,
    NON_EXISTENT,
    UNKNOWN

}
