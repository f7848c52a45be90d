package oracle.upgrade.autoupgrade.rest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.commons.lang.BasicLanguage;

/**
 * The LogHandler class, dealing with GET requests for logs
 *
 */
public class LogHandler implements GetHandler {

    /**
     * dbtools logging
     */
    private final Log log;

    /**
     * Construct the LogHandler.
     *
     * @param log The dbTools log.
     */
    public LogHandler(Log log) {
        this.log = log;
    }

    /**
     * The method doGet implementation.
     *
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @throws ServletException When a servlet error occurred.
     * @throws IOException When an I/O error occurred.
     */
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Extract parameter from request
        String name = request.getParameter("name");
        String type = request.getParameter("type");
        // Default type is "logs", user can ask for more specific log by change type parameter.
        if (type == null || !(type.equalsIgnoreCase("errlog") || type.equalsIgnoreCase("userlog") || type.equalsIgnoreCase("autolog"))) {
            type = "logs";
        }
        // Verify task ID
        Task task = Util.validateTaskID(request, response, log, type);
        if (task == null) {
            return;
        }
        // The log directory comes from the task's stored config, so only logs under that task's
        // directory are looked up.
        String loc = task.getConfig().getAutoupg_log_dir();
        // If parameter "name" presents, response with requested log
        if (name != null && name.length() > 0) {
            // Find the requested log
            String[] ret = search(new File(loc), name, loc.length() + 1);
            if (ret != null && ret.length > 0) {
                // When several files end with the name, the first found in listing order is
                // served.
                loc = ret[0];
            } else {
                // The requested log does not exist, respond with error
                Util.generateErrorReturnJson(task.getTaskID(), "Bad Request", BasicLanguage.getInstance().txt("INVALID_LOG_NAME"), null, response, type, log);
                return;
            }
        } else {
            // "name" is null, respond with the regular response
            if (type.equalsIgnoreCase("errlog")) {
                loc += Constants.ERRLOGFILE;
            } else if (type.equalsIgnoreCase("userlog")) {
                loc += Constants.USERLOGFILE;
            } else if (type.equalsIgnoreCase("autolog")) {
                loc += Constants.AUTOLOGFILE;
            } else {
                // Client ask for all logs, respond with json format list.
                String[] ret = search(new File(loc), null, loc.length() + 1);
                writeLogList(request, response, ret);
                return;
            }
        }
        // Response with the file located in loc
        Util.generateTxtReturn(response, loc, log);
    }

    /**
     * Search the matching file name.
     *
     * @param dir File entry of current directory.
     * @param fileName File name of requested file.
     * @param index Start index of recorded file name.
     * @return Return the list of matching file.
     */
    private String[] search(final File dir, final String fileName, final int index) {
        List<String> list = new ArrayList<>();
        // listFiles returns null for a path that is not a readable directory, which yields an
        // empty result.
        File[] files = dir.listFiles();
        if (files == null) {
            return new String[0];
        }
        // Iterate in the directory, search the requested file.
        for (File file : files) {
            // This entry is a directory, search recursively
            if (file.isDirectory()) {
                list.addAll(Arrays.asList(search(file, fileName, index)));
                // Current entry is not a directory
            } else {
                // Name of requested file is null, respond with all the log files in the root path.
                if (fileName == null) {
                    // Matching is a plain suffix test, so e.g. "catalog" also counts as ending in
                    // "log".
                    if (file.getAbsolutePath().endsWith("log") || file.getAbsolutePath().endsWith("html") || file.getAbsolutePath().endsWith("json") || file.getAbsolutePath().endsWith("xml")) {
                        list.add(file.getAbsolutePath().substring(index));
                    }
                } else {
                    // Respond with the requested file
                    if (file.getAbsolutePath().endsWith(fileName)) {
                        // Named searches return absolute paths, while listing mode returns paths
                        // cut at index.
                        list.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Conduct the log list as a json.
     *
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @param list The list of requested logs.
     */
    private void writeLogList(final HttpServletRequest request, final HttpServletResponse response, final String[] list) {
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        JsonObjectBuilder builder = Json.createObjectBuilder();
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        if (list != null) {
            for (String log : list) {
                JsonObjectBuilder builderLog = Json.createObjectBuilder();
                builderLog.add("filename", log);
                // The query string is repeated as is, so a request with no query yields a link
                // starting with "?null&name=".
                builderLog.add("link", request.getRequestURL() + "?" + request.getQueryString() + "&name=" + log);
                arrayBuilder.add(builderLog.build());
            }
        }
        builder.add("logs", arrayBuilder.build());
        Util.writeJson2Response(response, builder.build(), log);
    }
}
