/*
 * Maps logical storage names to the file or buffer names used on disk, with two names switched
 * when not in upgrade mode.
 */
package oracle.commons.utils.schema;

import oracle.commons.boot.BootSettings;

public enum Parameters {
    SETTINGS("oBuffer"),
    JOBS_TABLE("upgradeJobs.bin"),
    JOBS_INDEX("jmBuffer"),
    DEFAULT_INTERNAL_CONFIG("autoupg.cfg"),
    STATE_BUFFER("oSState.bin"),
    JOB_CACHE("jcache.bin"),
    JOB_CONTEXT("job_context");

    private final String value;

    Parameters(String value) {
        this.value = value;
    }

    /**
     * Outside upgrade mode only JOBS_TABLE and DEFAULT_INTERNAL_CONFIG change, e.g. JOBS_TABLE
     * gives "patchJobs.bin" instead of "upgradeJobs.bin"; every other constant returns its own
     * value.
     */
    public String val() {
        if (BootSettings.isAutoUpgrade()) {
            return value;
        } else {
            String result;
            switch (this) {
                case JOBS_TABLE:
                    result = "patchJobs.bin";
                    break;
                case DEFAULT_INTERNAL_CONFIG:
                    result = "autoupg_patching.cfg";
                    break;
                default:
                    result = value;
                    break;
            }
            return result;
        }
    }
}
