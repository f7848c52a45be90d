package oracle.upgrade.autoupgrade.rest;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;

/**
 * Answers a task's progress: the progress file the utility writes, as the "progress" object of the
 * reply (null while the file is not there yet).
 */
public class ProgressHandler implements GetHandler {

    private final Log log;
    private final String type;
    private final String file;

    public ProgressHandler(final Log log) {
        this(log, "progress", Constants.PROGRESSFILE);
    }

    /**
     * @param type the name of the object in the reply
     * @param file the file under the task's log folder
     */
    protected ProgressHandler(final Log log, final String type, final String file) {
        this.log = log;
        this.type = type;
        this.file = file;
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final Task task = Util.validateTaskID(request, response, log, type);
        if (task == null) {
            return;
        }
        // file starts with a separator and is appended directly. A log dir of /u01/logs gives
        // /u01/logs/cfgtoollogs/upgrade/auto/status/progress.json.
        final String loc = task.getConfig().getAutoupg_log_dir() + file;
        JsonObject report = null;
        // A missing file, or a path that is not a regular file, leaves report null without an
        // error.
        if (Files.isRegularFile(Paths.get(loc))) {
            // FileReader uses the platform default charset.
            try (JsonReader reader = Json.createReader(new FileReader(loc))) {
                report = reader.readObject();
            } catch (IOException | JsonException e) {
                log.info(Util.getMessage(getClass(), e.getMessage()));
            }
        }
        Util.generateReturnJson(task.getTaskID(), task.getProcessStatus(), "", report, response, type, log);
    }
}
