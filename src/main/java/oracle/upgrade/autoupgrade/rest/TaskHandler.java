/*
 * Handles the REST task resource. A POST with a taskid parameter reruns an existing finished task.
 * A POST without one builds, validates and starts a new task, then records it in the
 * servlet-context map "autoupgrade_tasks". A GET reports one task's state. On success paths,
 * setLocation builds the task URL and sets the Location header before generateTaskReturn writes
 * that same URL into the JSON body.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.json.JsonObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Config;
import oracle.upgrade.autoupgrade.rest.pojos.Env;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.autoupgrade.rest.pojos.TaskStatus;
import oracle.upgrade.commons.lang.BasicLanguage;

public class TaskHandler implements GetHandler, PostHandler {
    private final Log log;
    private final Env env;
    /**
     * Shared by every request this instance serves; holds the URL last built by setLocation, which
     * generateTaskReturn copies into each reply.
     */
    private String taskURL;

    public TaskHandler(Log log, Env env) {
        this.log = log;
        this.env = env;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A taskid means rerun an existing task; without one, the rest of the method creates and
        // starts a new task.
        if (request.getParameter("taskid") != null) {
            // Returns null only after it has written a 400 or 404 error body, so this handler just
            // returns.
            Task task = Util.validateTaskID(request, response, log, "config");
            if (task == null) {
                return;
            }

            String mode = request.getParameter("mode");
            // On rerun the mode is optional: null skips validation and reaches rerun unchanged,
            // while a given value is upper-cased in the English locale before the deploy_modes
            // check.
            if (mode != null) {
                mode = mode.toUpperCase(Locale.ENGLISH);
                if (!Config.deploy_modes.contains(mode)) {
                    generateTaskReturn(response, "Bad Request",task.getTaskID(),BasicLanguage.getInstance().txt("INVALID_MODE"), null);
                    return;
                }
            }
            String message=null;
            //get the config part and ignore it if there is a posted config
            Config cfg = new Config(request ,log , task.getEnv().getWorkingDir());
            // A config posted with a rerun is parsed but not applied; a non-empty one only sets
            // the config_ignore text as the reply message.
            if(cfg.getConfigString().length()>0){
                message=BasicLanguage.getInstance().txt("config_ignore");
            }
            // Locking on the task makes the status check and the rerun one step, so two concurrent
            // reruns cannot both see "finished" and start it.
            synchronized (task) {
                if (task.getProcessStatus().equals("finished") == false) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    generateTaskReturn(response, "Bad Request", task.getTaskID(), BasicLanguage.getInstance().txt("CANNOT_RERUN_AUTOUPGRADE_TASK"), null);
                    return;
                }
                try {
                    task.rerun(response, mode);
                } catch (Exception e) {
                    // The status "failed" sets no HTTP status here, so the exception message goes
                    // out with whatever status the response already has.
                    generateTaskReturn(response, "failed", task.getTaskID(), e.getMessage(), null);
                    return;
                }
                setLocation(request, response,task.getTaskID());
                response.setStatus(HttpServletResponse.SC_CREATED);
                generateTaskReturn(response, "submitted", task.getTaskID(), message, task.getConfig().getConfig());
            }
            return;
        }


        Task task = new Task(request, log, env);
        String taskID = task.getTaskID();

        // config validation
        if (!task.isValid()) {
            // An invalid config ends here with a 400 and the error text the task recorded while
            // parsing.
            generateTaskReturn(response, "Bad Request", taskID, task.getConfigError(), null);
            return;
        }

        String mode = task.getMode();
        // Unlike rerun, a new task's mode is always checked: null becomes "", and for example "
        // deploy " becomes "DEPLOY" before the lookup.
        mode = mode == null ? "" : mode.trim();
        mode = mode.toUpperCase(Locale.ENGLISH);
        if (!Config.deploy_modes.contains(mode)) {
            generateTaskReturn(response, "Bad Request", taskID, BasicLanguage.getInstance().txt("INVALID_MODE"), null);
            return;
        }
        boolean restore_on_fail = false;
        String restore_str = task.getRestore_On_Fail();
        // Only the text "true", in any letter case, enables restore; null, "yes" or "1" leave it
        // false.
        if (restore_str != null && restore_str.equalsIgnoreCase("true")) {
            restore_on_fail = true;
        }
        try {
            // If starting throws, the task is never put in the shared map, so later lookups by its
            // id get a 404.
            new AUProcess().start(mode, restore_on_fail, task);

        } catch (Exception e) {
            generateTaskReturn(response, "failed", taskID, e.getMessage(), null);
            return;
        }

        //start succeeded, register the task
        synchronized (request.getSession().getServletContext()) {
        Map<String, Task> tasks = (Map<String, Task>) request.getSession().getServletContext().getAttribute("autoupgrade_tasks");
        // The shared map is created on the first successful start; this check-then-put is
        // synchronized on the servlet context, so concurrent starts share one map.
        if (tasks == null) {
            // LinkedHashMap keeps tasks in start order, the order in which the task list is later
            // reported.
            tasks = new LinkedHashMap<>();
        }
        tasks.put(taskID, task);
        request.getSession().getServletContext().setAttribute("autoupgrade_tasks", tasks);
        }

        setLocation(request, response, taskID);
        response.setStatus(HttpServletResponse.SC_CREATED);
        generateTaskReturn(response,"submitted",taskID,"",task.getConfig().getConfig());

    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Task task = Util.validateTaskID(request, response, log,"config");
        if (task==null) {
            return;
        }
        setLocation(request, response, task.getTaskID());
        response.setStatus(HttpServletResponse.SC_OK);
        // Reports the process status the task holds right now, with 200 and its current config.
        generateTaskReturn(response, task.getProcessStatus(), String.valueOf(task.getTaskID()), "", task.getConfig().getConfig());

    }

    private void generateTaskReturn(HttpServletResponse response, String status, String taskID, String message, JsonObject config) {

        TaskStatus taskStatus = new TaskStatus();
        taskStatus.setStatus(status).setTaskID(taskID).setMessage(message).setURL(taskURL);

        // Only the literal "Bad Request" sets 400 here; "submitted" and "failed" keep the status
        // the caller set.
        if(status.equals("Bad Request")){
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

        Util.writeJson2Response(response,taskStatus.getJSON(config),log);
    }


    private void setLocation(HttpServletRequest request, HttpServletResponse response, String taskID) {
        String schema = request.getScheme();
        String serverNAme = request.getServerName();

        int port = request.getServerPort();
        String uri = request.getRequestURI();
        uri = uri.replaceAll("[^\\\\ _a-zA-Z0-9-./]", "");
        int index = uri.lastIndexOf("/task");
        // Cuts at the last "/task", so /ords/au/task gives the base /ords/au and a URL ending
        // /ords/au/task?taskid=7; a URI without "/task" gives index -1 and substring throws
        // StringIndexOutOfBoundsException.
        uri = uri.substring(0, index);
        taskURL = schema + "://" + serverNAme + ":" + port + uri + "/task" + "?taskid=" + taskID;
        response.setHeader("Location", taskURL);
    }

}
