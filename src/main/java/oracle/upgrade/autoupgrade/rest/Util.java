/*
 * Static helpers shared by the REST handlers. They write a JsonObject as pretty-printed JSON, read
 * JsonObject values that may be absent, and look up a task by the taskid parameter in the
 * servlet-context map. They also build status and error bodies, and return a file's text with a
 * content type chosen from its name. Every JSON body ends in writeJson2Response, which also sets
 * the JSON content type.
 */
package oracle.upgrade.autoupgrade.rest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.pojos.Task;
import oracle.upgrade.commons.lang.BasicLanguage;

public class Util {
    private Util() {

    }

    public static void writeJson2Response(HttpServletResponse response,JsonObject object,Log log){
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        Map<String, Boolean> config = new HashMap();
        config.put(JsonGenerator.PRETTY_PRINTING, true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(config);
        // The object is rendered into a StringWriter first and then printed with a trailing line
        // break; an IOException is only logged at info level and never reaches the client.
        try (StringWriter sw = new StringWriter(); JsonWriter writer = writerFactory.createWriter(sw)) {
            writer.writeObject(object);
            response.getWriter().println(sw.toString());

        } catch (IOException e) {
            log.info(getMessage(Util.class,e.getMessage()));
        }
    }
    public static String getString(JsonObject json, String key) {
        // Only an absent key yields null; a present value must be a JSON string, or
        // JsonObject.getString throws ClassCastException.
        if (json.get(key) == null) {
            return null;
        } else {
            return json.getString(key);
        }

    }

    public static Boolean getBoolean(JsonObject json, String key) {
        // Same rule as getString, but a present value must be JSON true or false.
        if (json.get(key) == null) {
            return null;
        } else {
            return json.getBoolean(key);
        }

    }

    public static Task validateTaskID(HttpServletRequest request, HttpServletResponse response,Log log,String type) throws IOException {
        String taskID = request.getParameter("taskid");
        // A missing taskid gets 400; an unknown id, or no map at all before any start, gets 404;
        // both bodies use the status text "Bad Request".
        if (taskID == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            generateErrorReturnJson("", "Bad Request", BasicLanguage.getInstance().txt("TASKID_REQUIRED"), null, response,type,log);
            return null;
        }

        //look up the task
        Object obj = null;
        Map<String, Task> tasks = (Map<String, Task>) request.getSession().getServletContext().getAttribute("autoupgrade_tasks");
        if (tasks != null) {
            obj = tasks.get(taskID);
        }

        if (obj == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            generateErrorReturnJson(taskID, "Bad Request", BasicLanguage.getInstance().txt("INVALID_TASKID"), null, response,type,log);
            return null;
        }
        return (Task) obj;
    }

    public static void generateReturnJson(String taskID, String status, String message, Object report, HttpServletResponse response, String type,Log log) {
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("taskid", taskID);
        builder.add("status", status);
        builder.add("message", message);
        // The report goes under the key named by type: a JsonObject is nested, any other value is
        // cast to String so other types throw ClassCastException, and null becomes JSON null.
        if (report != null) {
            if (report instanceof JsonObject) {
                builder.add(type, (JsonObject) report);
            } else {
                builder.add(type, (String) report);
            }

        } else {
            builder.add(type, JsonObject.NULL);
        }
        writeJson2Response(response,builder.build(),log);
    }

    public static void generateErrorReturnJson(String taskID, String status, String message, Object report, HttpServletResponse response, String type,Log log) {
        response.setContentType(Constants.MIME_TYPE.JSON.value);
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("taskid", taskID);
        builder.add("status", status);
        builder.add("message", message);
        // Error bodies always carry link and config as empty strings, whatever report is given.
        builder.add("link", "");
        builder.add("config", "");
        writeJson2Response(response,builder.build(),log);

    }

    //read txt content
    public static String readFile(String loc,Log log) {
        StringBuffer output = new StringBuffer();
        try (BufferedReader reader = new BufferedReader(new FileReader(loc))) {
            String temp = reader.readLine();
            while (temp != null) {
                // Each line is re-terminated with the platform separator, so CRLF files read on
                // Unix come back with LF, and a last line without a terminator gains one.
                output.append(temp + System.lineSeparator());
                temp = reader.readLine();
            }
        } catch (Exception e) {
            log.info(getMessage(Util.class,e.getMessage()));
        }
        return output.toString();
    }

    //write file content with a matching content type
    public static void generateTxtReturn(HttpServletResponse response, String loc,Log log) throws IOException {
        // The suffix checks have no dot, so "report.xhtml" is served as HTML; names matching none
        // of the suffixes fall back to plain text.
        if(loc.endsWith("html")){
        response.setContentType(Constants.MIME_TYPE.HTML.value);
        }else if(loc.endsWith("json")){
            response.setContentType(Constants.MIME_TYPE.JSON.value);
        }else if(loc.endsWith("xml")){
            response.setContentType(Constants.MIME_TYPE.XML.value);
        }else{
            response.setContentType(Constants.MIME_TYPE.TEXT.value);
        }
        // Relies on readFile, so an unreadable file yields an empty body with the chosen content
        // type instead of an error status.
        response.getWriter().write(readFile(loc,log));
    }

    public static String getMessage(Class  myClass,String message){
        // For example, Util.class with "Stream closed" gives "oracle.upgrade.autoupgrade.rest.Util
        // : Stream closed".
        return myClass.getName()+" : "+message;
    }
}
