package oracle.upgrade.autoupgrade.rest;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Answers a task's status: the status file the utility writes, as the "report" object of the reply
 * (null while the file is not there yet); "status" holds the state of the task's process.
 */
public class StatusHandler extends ProgressHandler {

    /**
     * The reply key "report" carries the content of Constants.STATUSFILE; reading and serving the
     * file are left to ProgressHandler.
     */
    public StatusHandler(final Log log) {
        super(log, "report", Constants.STATUSFILE);
    }
}
