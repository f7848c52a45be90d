/*
 * Enumerates internal system parameters, each paired with the key string returned by val(). They
 * fall into fatal upgrade errors, Oracle home space, heartbeat, system checks and timer groups.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum SysParameter {
    DB_UPGRADE_FATAL_ERRORS("dbUpgradeFatalErrors"),
    SYSTEM_CHECKS_ORACLE_HOME_REQ_SPACE("systemChecksOracleHomeReqSpace"),

    // Heartbeat
    HEARTBEAT_HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),
    HEARTBEAT_HEARTBEAT_RETRIES("heartbeatHeartbeatRetries"),

    // SystemChecks
    SYSTEM_CHECKS_MIN_CPU_IDLE_PCT("systemChecksMinCpuIdlePct"),
    SYSTEM_CHECKS_MIN_FREE_MEM_PCT("systemChecksMinFreeMemPct"),
    SYSTEM_CHECKS_MIN_FREE_SWAP_PCT("systemChecksMinFreeSwapPct"),

    // Timers
    DB_UPGRADE_DURATION_TIMER("dbUpgradeDurationTimer"),
    DB_UPGRADE_WAKEUP_TIMER("dbUpgradeWakeupTimer"),
    DB_PATCH_DURATION_TIMER("dbPatchDurationTimer"),
    DB_PATCH_WAKEUP_TIMER("dbPatchWakeupTimer"),
    SKIP_PREFIXUPS_DAY_LIMIT("skipPrefixupsDayLimit"),
    DB_GRP_ABORT_TIMER("dbGrpAbortTimer"),
    /**
     * This key contains an underscore, unlike the others, so lookups must use it exactly as
     * written.
     */
    SYSTEM_CHECKS_ABORT_TIMER("systemChecksAbort_timer"),
    /**
     * The key "dbPreCheckAbortTimer" does not follow this constant's name, so lookups go by the
     * key, not the constant name.
     */
    DB_FIXUP_ABORT_TIMER("dbPreCheckAbortTimer"),
    DB_UPGRADE_ABORT_TIMER("dbUpgradeAbortTimer"),
    DB_POST_UPGRADE_ABORT_TIMER("dbPostUpgradeAbortTimer"),
    LSJ_NO_CONSOLE_TIMER("lsjNoConsoleTimer");

    private final String val;

    SysParameter(final String val) {
        this.val = val;
    }

    public String val() {
        return val;
    }
}
