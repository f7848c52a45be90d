package oracle.upgrade.autoupgrade.rest.pojos;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * The reply about one task: its id, status, a message, the link to the task and its config. A
 * value that is not set is written as JSON null.
 */
public class TaskStatus {

    private String taskID;
    private String status;
    private String message;
    private String url;

    public TaskStatus setTaskID(final String taskID) {
        this.taskID = taskID;
        return this;
    }

    public TaskStatus setStatus(final String status) {
        this.status = status;
        return this;
    }

    public TaskStatus setMessage(final String message) {
        this.message = message;
        return this;
    }

    public TaskStatus setURL(final String url) {
        this.url = url;
        return this;
    }

    /**
     * @param config the config of the task, or null
     */
    public JsonObject getJSON(final JsonObject config) {
        // Every key is always present: an unset field or a null config is written as JSON null
        // rather than left out.
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        add(builder, "taskid", taskID);
        add(builder, "status", status);
        add(builder, "message", message);
        add(builder, "link", url);
        builder.add("config", config != null ? config : JsonValue.NULL);
        return builder.build();
    }

    /**
     * JsonObjectBuilder.add throws NullPointerException for a null String value, hence the
     * explicit addNull.
     */
    private static void add(final JsonObjectBuilder builder, final String name, final String value) {
        if (value != null) {
            builder.add(name, value);
        } else {
            builder.addNull(name);
        }
    }
}
