/*
 * Serves a task's console output. It looks up the task from the request, reads console.out in the
 * task's log folder, and passes that text with the task's process status to generateReturnJson
 * under the key "console".
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;

/**
 * Answers a task's console: the output of its process so far, as the "console" text of the reply.
 */
public class ConsoleHandler implements GetHandler {

    private final Log log;

    public ConsoleHandler(final Log log) {
        this.log = log;
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final Task task = Util.validateTaskID(request, response, log, "console");
        // A null task ends the request without any further write here.
        if (task == null) {
            return;
        }
        final String console = Util.readFile(task.getLogDir() + Constants.SEPARATOR + Constants.CONSOLEFILE, log);
        Util.generateReturnJson(task.getTaskID(), task.getProcessStatus(), "", console, response, "console", log);
    }
}
