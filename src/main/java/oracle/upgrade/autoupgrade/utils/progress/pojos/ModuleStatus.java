/*
 * Tracks one module's status for a database as a name, an integer status, a list of errors and a
 * UTC update time, and converts it to and from a JSON object with keys moduleName, status, errors
 * and lastUpdateTime. The JsonObject constructor reads what getJson writes; dbName is never
 * written, so a loaded instance keeps the default single space. Adding and clearing errors and
 * serializing them lock on the instance. getErrors copies the list into an array.
 */
package oracle.upgrade.autoupgrade.utils.progress.pojos;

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
	private final Language lang = Language.getInstance();

	private String moduleName = " ";
	protected String dbName = " ";
	private int status = 0;
	private Vector<Error> errors = new Vector<>();
	private String lastUpdateTime = " ";

	public ModuleStatus(String dbName, String moduleName, int status) {
		// A null dbName becomes the localized text for the NONE key.
		this.dbName = dbName == null ? lang.txt("NONE") : dbName;
		this.moduleName = moduleName;
		this.status = status;
		this.lastUpdateTime = UpgradeUtilities.getUtcDate();
	}

	public ModuleStatus(JsonObject status) {
		this.moduleName = status.getString("moduleName");
		this.status = status.getInt("status");
		// getJsonArray returns null when errors is absent, making array.size() throw; each entry
		// also needs all six keys, since getString and getBoolean throw on a missing one.
		JsonArray array = status.getJsonArray("errors");
		for (int i = 0; i < array.size(); i++) {
			JsonObject error = array.getJsonObject(i);
			String cause = error.getString("cause");
			String reason = error.getString("reason");
			String action = error.getString("action");
			String info = error.getString("info");
			boolean isExecutionError = error.getBoolean("isExecutionError");
			String errorMsg = error.getString("errorMsg");
			errors.add(new Error(cause, reason, action, info,
					Boolean.valueOf(isExecutionError), errorMsg));
		}
		// Restores the saved time instead of taking a new one, so a loaded status keeps the time
		// it was written.
		this.lastUpdateTime = status.getString("lastUpdateTime");
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * Returns a copy, so callers cannot add or remove entries of the list through the array.
	 */
	public Error[] getErrors() {
		Error[] ret = new Error[errors.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = errors.get(i);
		}
		return ret;
	}

	public void addError(String cause, String reason, String action,
			String info, Boolean isExecutionError, String errorMsg) {
		Error error = new Error(cause, reason, action, info, isExecutionError,
				errorMsg);
		// The lock is shared with getJson, so an error is never added while the list is being
		// serialized.
		synchronized (this) {
			errors.add(error);
		}
	}

	public void clearError() {
		synchronized (this) {
			errors.clear();
		}
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public String getModuleName() {
		return this.moduleName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * Changing the status does not refresh lastUpdateTime; it keeps the creation or loaded time.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void SetModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * Non-static inner class, so each Error is bound to its enclosing ModuleStatus instance.
	 */
	public class Error {
		private String cause = " ";
		private String reason = " ";
		private String action = " ";
		private String info = " ";
		private boolean isExecutionError = false;
		private String errorMsg = " ";

		/**
		 * Null text fields are written as empty strings because JsonObjectBuilder.add throws on a
		 * null value.
		 */
		public JsonObject getJson() {
			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("cause", cause == null ? "" : cause);
			builder.add("reason", reason == null ? "" : reason);
			builder.add("action", action == null ? "" : action);
			builder.add("info", info == null ? "" : info);
			builder.add("isExecutionError", isExecutionError);
			builder.add("errorMsg", errorMsg == null ? "" : errorMsg);
			return builder.build();
		}

		Error(String cause, String reason, String action, String info,
				Boolean isExecutionError, String errorMsg) {
			this.cause = cause;
			this.reason = reason;
			this.action = action;
			// Each match of Constants.NEW_LINE, used as a regex, becomes " <br/> " and each double
			// quote becomes a single quote; info must be non-null since replaceAll is called on
			// it.
			this.info = info
					.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
			// Unboxing means a null isExecutionError throws NullPointerException.
			this.isExecutionError = isExecutionError.booleanValue();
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
			return Boolean.valueOf(this.isExecutionError);
		}

		public String getErrorMsg() {
			return this.errorMsg;
		}

		public void setCause(String cause) {
			this.cause = cause;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public void setInfo(String info) {
			this.info = info
					.replaceAll(Constants.NEW_LINE, " <br/> ").replaceAll("\"", "'");
		}

		public void setIsExecutionError(Boolean isExecutionError) {
			this.isExecutionError = isExecutionError.booleanValue();
		}

		public void setErrorMsg(String errorMsg) {
			this.errorMsg = errorMsg;
		}
	}

	public JsonObject getJson() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("moduleName", this.moduleName);
		builder.add("status", this.status);
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		// Holds the same lock as addError and clearError, because a Vector iterator throws
		// ConcurrentModificationException if the list changes mid-loop.
		synchronized (this) {
			for (Error error : this.errors) {
				arrayBuilder.add(error.getJson());
			}
		}
		builder.add("errors", arrayBuilder.build());
		builder.add("lastUpdateTime", this.lastUpdateTime);
		return builder.build();
	}
}
