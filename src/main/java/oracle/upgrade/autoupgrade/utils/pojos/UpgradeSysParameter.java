/*
 * Lists system tuning parameters for upgrades. Each constant carries the camel-case key returned
 * by getParameterName to satisfy CommonParameter. Keys are written out explicitly rather than
 * derived from the constant names.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.commons.pojo.CommonParameter;

public enum UpgradeSysParameter implements CommonParameter {
    DB_UPGRADE_FATAL_ERRORS("dbUpgradeFatalErrors"),

    SYSTEM_CHECKS_ORACLE_HOME_REQ_SPACE("systemChecksOracleHomeReqSpace"),

    HEARTBEAT_HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),

    HEARTBEAT_HEARTBEAT_RETRIES("heartbeatHeartbeatRetries"),

    SYSTEM_CHECKS_MIN_CPU_IDLE_PCT("systemChecksMinCpuIdlePct"),

    SYSTEM_CHECKS_MIN_FREE_MEM_PCT("systemChecksMinFreeMemPct"),

    SYSTEM_CHECKS_MIN_FREE_SWAP_PCT("systemChecksMinFreeSwapPct"),

    DB_UPGRADE_DURATION_TIMER("dbUpgradeDurationTimer"),

    DB_UPGRADE_WAKEUP_TIMER("dbUpgradeWakeupTimer"),

    DB_PATCH_DURATION_TIMER("dbPatchDurationTimer"),

    DB_PATCH_WAKEUP_TIMER("dbPatchWakeupTimer"),

    SKIP_PREFIXUPS_DAY_LIMIT("skipPrefixupsDayLimit"),

    DB_GRP_ABORT_TIMER ("dbGrpAbortTimer"),

    /**
     * The key is dbCheckAbortTimer, with singular Check, so lookups must use that exact string.
     */
    DB_CHECKS_ABORT_TIMER ("dbCheckAbortTimer"),

    DB_FIXUP_ABORT_TIMER ("dbFixupAbortTimer"),

    DB_UPGRADE_ABORT_TIMER ("dbUpgradeAbortTimer"),

    DB_POST_UPGRADE_ABORT_TIMER ("dbPostUpgradeAbortTimer"),

    LSJ_NO_CONSOLE_TIMER ("lsjNoConsoleTimer");

    private final String name;

    UpgradeSysParameter(final String name) {
        this.name = name;
    }

    /**
     * Returns the key given at declaration, e.g. HEARTBEAT_HEARTBEAT_SLEEP gives
     * heartbeatHeartbeatSleep; renaming a constant leaves its key unchanged.
     */
    @Override
    public String getParameterName() {
        return this.name;
    }
}
