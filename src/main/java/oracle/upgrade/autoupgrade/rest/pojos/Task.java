/*
 * Represents one upgrade request. The constructor reads the mode and restore_on_fail query
 * parameters, makes a unique task id, derives a per-task log directory from the environment's
 * working directory, and parses the body through Config. The task is valid only when Config
 * reports no error. It later keeps the launched Process, from which its status is derived, and
 * rerun starts a new AUProcess for the same task.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.AUProcess;
import oracle.upgrade.autoupgrade.rest.Constants;

public class Task {

	private final String mode; // analyze or deploy
	private final String restore_on_fail; // true or false
	private final String taskID;
	private final Config cfg;
	private final String config; // all the config
	private final boolean valid;
	private final String configError;
	private Process process = null;
	private final Env env;
	private final String logDir;
	/**
	 * setProcess adds one for each process, so the first process gives 100.
	 */
	private int jobNo = 99;

	/**
	 * Shared by all tasks, so ids made in the same millisecond still differ.
	 */
	private final static AtomicLong sequenceNumber  =  new AtomicLong(0);
	
	
	public Task(HttpServletRequest request, Log log, Env env) {
		this.env=env;
		mode = request.getParameter("mode"); 
		restore_on_fail = request.getParameter("restore_on_fail");
		taskID = getUniqueTaskID();
		// Config stores this directory as autoupg_log_dir and as each job's log_dir.
		logDir = env.getWorkingDir()+Constants.SEPARATOR+taskID;
		cfg = new Config(request,log, logDir);
		configError = cfg.validate();
		// configError alone can be null while the config is invalid, so both are checked.
		valid = configError == null && cfg.isValid();
		if ( valid ) 
			config = cfg.getConfigString();
		else
			config = null;
	}
	public boolean isValid() {
		return valid;
	}
	public String getConfigError() {
		return configError;
	}
	public String getMode() {
		return mode;
	}
	public String getTaskID() {
		return taskID;
	}
	public String getRestore_On_Fail() {
		return restore_on_fail;
	}
	public Config getConfig() {
		return cfg;
	}
	public Process getProcess() {
		return process;
	}
	public int getJobNo() {
		return jobNo;
	}
	public Task setProcess(Process p) {
		process = p;
		jobNo++;
		return this;
	}
	public String getLogDir() {
		return logDir;
	}
	public Env getEnv() {
		return env;
	}
	public JsonObject getJSON() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("mode",getMode());
		builder.add("taskid",getTaskID());
		// A missing parameter becomes an explicit JSON null.
		if ( getRestore_On_Fail() != null)
			builder.add("restore_on_fail",getRestore_On_Fail());
		else
			builder.add("restore_on_fail",JsonObject.NULL);
		builder.add("config",cfg.getConfig());
		return builder.build();
	}

	public JsonObject getShortJSON(HttpServletRequest request) {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("mode",getMode());
		builder.add("taskid",getTaskID());
		builder.add("config",cfg.getShortConfig());
		String url = request.getRequestURL().toString();
		// The URL is cut at its last "/task", so a request ending in ".../task" yields a link to
		// ".../task?taskid=ID".
		int index = url.lastIndexOf("/task");
		url = url.substring(0,index);
		builder.add("link",url+"/task?taskid="+taskID);
		return builder.build();
	}
	private String getUniqueTaskID() {
		// Timestamp text has spaces, hyphens and colons; spaces and hyphens become underscores and
		// colons become dots, giving the form job_YYYY_MM_DD_hh.mm.ss.f_N with the sequence number
		// N.
		return ("job_"+(new Timestamp(System.currentTimeMillis()).toString().replaceAll(", ", "_").replaceAll(" ", "_"))+"_"+sequenceNumber.getAndIncrement()).replaceAll(":", ".").replaceAll("-", "_");
	}

	public  String getProcessStatus() {
		// No process means the task was never started, which is reported as failed.
		if (process == null) {
			return "failed";
		}
		try {
			// exitValue throws IllegalThreadStateException while the process is still running,
			// which maps to "submitted".
			process.exitValue();
			return "finished";
		} catch (IllegalThreadStateException e) {
			return "submitted";
		}
	}
	public void rerun(HttpServletResponse response, String nMode) throws Exception {
		// A new mode wins over the stored one, the default is ANALYZE, and English-locale
		// upper-casing keeps the result the same under any default locale.
		String mode =   (nMode != null) ? nMode:getMode();
		mode = (mode == null ) ? "ANALYZE":mode.trim();
		mode = mode.toUpperCase(Locale.ENGLISH);
		boolean restore_on_fail = false;
		String restore_str = getRestore_On_Fail();
		if (restore_str != null ) {
			// Only a case-insensitive "true" turns restore on; any other value leaves it off.
			if ( restore_str.equalsIgnoreCase("true") ) {
				restore_on_fail = true;
			}
		}

		new AUProcess().start(mode, restore_on_fail, this);
	}
	
}
