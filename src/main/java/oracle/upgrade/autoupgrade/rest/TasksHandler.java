/*
 * Answers a GET with every registered task. It reads the "autoupgrade_tasks" map that TaskHandler
 * fills in the servlet context. It returns a JSON object holding total_tasks and a tasks array
 * with each task's short form.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;

public class TasksHandler implements GetHandler {
    private final Log log;
    public TasksHandler(Log log) {
        this.log = log;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Map<String,Task> tasks=(Map<String,Task>)request.getSession().getServletContext().getAttribute("autoupgrade_tasks");

        JsonObjectBuilder builder= Json.createObjectBuilder();
        JsonArrayBuilder arrayBuilder=Json.createArrayBuilder();
        // No map means no task has started successfully yet, so the reply is total_tasks 0 with an
        // empty tasks array.
        if(tasks==null){
            builder.add("total_tasks",0);
        }else {
            builder.add("total_tasks",tasks.size());
            for (Map.Entry<String, Task> entry : tasks.entrySet()) {
                // Entries follow the map's iteration order, which for the LinkedHashMap that
                // TaskHandler creates is start order.
                arrayBuilder.add(entry.getValue().getShortJSON(request));
            }
        }
        builder.add("tasks",arrayBuilder.build());
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        Util.writeJson2Response(response,builder.build(),log);
    }
}
