/*
 * Records the outcome of one module within a job: its name, an integer status code, a list of
 * errors and a UTC update time. Instances are built fresh from a database name, or rebuilt from
 * the JSON object that getJson writes, using the same keys. Errors are added through addError and
 * read back as an array. The inner Error class rewrites its info text on the way in, turning
 * newlines into <br/> tags.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.helpers.UpgradeUtilities;

public class ModuleStatus {

    /**
     * Used only to supply the placeholder text for a null database name.
     */
    private final Language lang = Language.getInstance();

    private String moduleName = " ";

    protected String dbName = " ";

    /**
     * Status.addStatus writes only nonzero codes here, so 0 stays until an error is recorded.
     */
    private int status = 0;

    /**
     * Keeps errors in the order they were added, which getErrors and getJson preserve.
     */
    private Vector<Error> errors = new Vector<>();

    private String lastUpdateTime = " ";

    /**
     * A null dbName becomes the localized NONE text; otherwise it is trimmed and lowercased, e.g.
     * " ORCL " gives "orcl". The update time is stamped at creation.
     */
    public ModuleStatus(final String dbName, final String moduleName, final int status) {
        this.dbName = dbName == null
                ? this.lang.txt("NONE")
                : dbName.trim().toLowerCase();

        this.moduleName = moduleName;
        this.status = status;
        this.lastUpdateTime = UpgradeUtilities.getUtcDate();
    }

    /**
     * Reads the keys that getJson writes; a missing key or one of the wrong type makes the
     * javax.json getters throw. dbName is not part of that JSON, so it keeps its " " default here.
     */
    public ModuleStatus(final JsonObject status) {
        this.moduleName = status.getString("moduleName");
        this.status = status.getInt("status");
        final JsonArray array = status.getJsonArray("errors");
        for (int i = 0; i < array.size(); i++) {
            final JsonObject error = array.getJsonObject(i);
            final String cause = error.getString("cause");
            final String reason = error.getString("reason");
            final String action = error.getString("action");
            final String info = error.getString("info");
            final boolean isExecutionError = error.getBoolean("isExecutionError");
            final String errorMsg = error.getString("errorMsg");
            this.errors.add(new Error(cause, reason, action, info, isExecutionError, errorMsg));
        }
        this.lastUpdateTime = status.getString("lastUpdateTime");
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Copies the errors into a new array, so callers can't add or remove entries, though the Error
     * objects are shared and can still be changed through their setters.
     */
    public Error[] getErrors() {
        final Error[] ret = new Error[this.errors.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = this.errors.get(i);
        }
        return ret;
    }

    /**
     * isExecutionError must not be null, since Error unboxes it into a primitive boolean.
     */
    public void addError(final String cause, final String reason, final String action, final String info, final Boolean isExecutionError, final String errorMsg) {
        final Error error = new Error(cause, reason, action, info, isExecutionError, errorMsg);
        this.errors.add(error);
    }

    public String getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public void setDbName(final String dbName) {
        this.dbName = dbName;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public void SetModuleName(final String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Writes moduleName, status, errors and lastUpdateTime in that order; dbName is left out.
     */
    public JsonObject getJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("moduleName", this.moduleName);
        builder.add("status", this.status);
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (final Error error : this.errors) {
            arrayBuilder.add(error.getJson());
        }
        builder.add("errors", arrayBuilder.build());
        builder.add("lastUpdateTime", this.lastUpdateTime);
        return builder.build();
    }

    /**
     * An inner class, not a static one, so each Error needs an enclosing ModuleStatus. Its
     * constructor is package-private, so outside code adds errors through addError or the JSON
     * constructor.
     */
    public class Error {

        private String cause = " ";

        private String reason = " ";

        private String action = " ";

        private String info = " ";

        private boolean isExecutionError = false;

        private String errorMsg = " ";

        public JsonObject getJson() {
            final JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("cause", this.cause);
            builder.add("reason", this.reason);
            builder.add("action", this.action);
            builder.add("info", this.info);
            builder.add("isExecutionError", this.isExecutionError);
            builder.add("errorMsg", this.errorMsg);
            return builder.build();
        }

        Error(final String cause, final String reason, final String action, final String info, final Boolean isExecutionError, final String errorMsg) {
            this.cause = cause;
            this.reason = reason;
            this.action = action;
            // replaceAll treats Constants.NEW_LINE as a regular expression; each match becomes "
            // <br/> " and each double quote a single quote, e.g. a line break between a and b plus
            // "x" yields a <br/> b 'x'.
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ")
                    .replaceAll("\"", "'");
            this.isExecutionError = isExecutionError;
            this.errorMsg = errorMsg;

        }

        public String getCause() {
            return this.cause;
        }

        public String getReason() {
            return this.reason;
        }

        public String getAction() {
            return this.action;
        }

        public String getInfo() {
            return this.info;
        }

        public Boolean getIsExecutionError() {
            return this.isExecutionError;
        }

        public String getErrorMsg() {
            return this.errorMsg;
        }

        public void setCause(final String cause) {
            this.cause = cause;
        }

        public void setReason(final String reason) {
            this.reason = reason;
        }

        public void setAction(final String action) {
            this.action = action;
        }

        /**
         * Applies the same rewriting as the constructor, so info stays in one form however it is
         * set.
         */
        public void setInfo(final String info) {
            this.info = info.replaceAll(Constants.NEW_LINE, " <br/> ")
                    .replaceAll("\"", "'");
        }

        public void setIsExecutionError(final Boolean isExecutionError) {
            this.isExecutionError = isExecutionError;
        }

        public void setErrorMsg(final String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
