package oracle.patch.pojo;

import oracle.commons.pojo.CommonParameter;

/**
 * Tunable system parameters of the patch utility, each mapped to the key name it is looked up by.
 */
public enum PatchSysParameter implements CommonParameter {
    /**
     * The key strings are what lookups match, so changing one stops a configured value from being
     * found.
     */
    DB_CHECKS_ABORT_TIMER("dbCheckAbortTimer"),

    LSJ_NO_CONSOLE_TIMER("lsjNoConsoleTimer"),

    HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),

    HEARTBEAT_RETRIES("heartbeatHeartbeatRetries");

    private final String name;

    PatchSysParameter(final String name) {
        this.name = name;
    }

    @Override
    public String getParameterName() {
        return this.name;
    }
}
