/*
 * Parses a JSON request body into an upgrade configuration and renders it as attribute=value
 * lines. The first instance reads a properties resource into three static lists of allowed global
 * keys, allowed job keys and deploy modes, which every later instance and JobConfig share. init
 * then checks the "global" object against the global list and turns each "jobs" entry into a
 * JobConfig. Any failure sets valid to false and, in most paths, stores its message in
 * configError, which validate reports before checking each job.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.Constants;
import oracle.upgrade.autoupgrade.rest.Util;
import oracle.upgrade.commons.lang.BasicLanguage;

public class Config {
	private final BasicLanguage lang = BasicLanguage.getInstance();
	public final static List<String> global_parameters = new ArrayList<>();
	public final static List<String> local_parameters = new ArrayList<>();
	public final static List<String> deploy_modes = new ArrayList<>();
	private final Map<String,String> globalConfig = new HashMap<>();
	private final Map<String,JobConfig> jobsConfig = new HashMap<>();
	private Log log = null;
	private boolean valid = true;
	private String configError = null;
	private JsonObject config;

	public Config(HttpServletRequest request,  Log log, String logDir) {
		// The lists are static, so the resource is read only while the global list is still empty.
		if ( global_parameters.isEmpty() ) {
			try (InputStream in = getClass().getResourceAsStream("/resources/rest_api/config/parameters.properties");
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in))) {

				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Each line's prefix is cut off by its length, so "global.x" adds "x" to the
					// global list and "deploymode.x" adds "x" to the deploy modes.
					if (line.trim().startsWith("global.")) {
						global_parameters.add(line.trim().substring(7));
					} else if (line.trim().startsWith("local.")) {
						local_parameters.add(line.trim().substring(6));
					} else if (line.trim().startsWith("deploymode.")) {
						deploy_modes.add(line.trim().substring(11));
					}
				}
			} catch (IOException e) {
				// A failed read marks the config invalid, but the constructor still goes on to
				// parse the body.
				valid = false;
				configError = e.getMessage();
				log.info(Util.getMessage(getClass(), e.getMessage()));
			}
		}
		try {
			// log is stored before init so that validate can log later.
			this.log = log;
			init(request.getReader(), log, logDir);
		} catch (IOException e) {
			log.info(Util.getMessage(getClass(),e.getMessage()));
			valid = false;
		}
	}
	
	@SuppressWarnings("resource")
	protected void init(BufferedReader reader, Log log, String logDir) {
		try {
			
			JsonReader jsonReader = Json.createReader(reader);
			try {
				JsonObject home = jsonReader.readObject();
				// The raw body object is kept as is and returned by getConfig.
				config = home; // used for showing config of a task

				JsonObject global = home.getJsonObject("global");
				if (global != null) {
					for (String key : global.keySet()) {
						// A key missing from the global list aborts the whole parse instead of
						// being skipped.
						if ( global_parameters.contains(key) ) {
							String value = Util.getString(global, key);
							// Keys for which Util.getString yields null are left out of the
							// config.
							if ( value != null ) {
								// Output is one attribute=value pair per line, so a CR or LF in a
								// value would start a new line in getConfigString.
								if ( value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 ) {
									throw new Exception(lang.txt("INVALID_CONFIG_PARAM")+key);
								}
								globalConfig.put(key, value);
							}
						} else {
							throw new Exception(lang.txt("INVALID_CONFIG_PARAM")+key);
						}
					}
				}
				// Put after the loop, so it replaces any value the body gave for this key.
				globalConfig.put("autoupg_log_dir", logDir);
				
				
				JsonArray jobs = home.getJsonArray("jobs");
				if (jobs != null) {
					for (int i = 0; i < jobs.size(); i++) {
						JsonObject job = jobs.getJsonObject(i);
						JobConfig jobConfig = new JobConfig(job, logDir);
						// Jobs are keyed by array position, so the third entry becomes "job_2",
						// the prefix used in its config lines.
						jobsConfig.put("job_" + i, jobConfig);
					}
				} else {
					return;
				}
			} finally {
				jsonReader.close();
			}
			
		} catch (Exception e) {
			log.info(Util.getMessage(getClass(),e.getMessage()));
			configError = e.getMessage();
			valid = false;
		}

	}

	public boolean isValid() {
		return valid;
	}
	public String getAutoupg_log_dir() {
		return globalConfig.get("autoupg_log_dir");
	}

	/*
	 * returns the configuration in ATTRIBUTE=VALUE format
	 */

	public String getConfigString() {
		// Both maps are HashMaps, so the order of the lines is not fixed.
		StringBuffer str = new StringBuffer();
		String jobName = "global";
		for(String param : globalConfig.keySet()) {
			str.append(jobName+"."+param+"="+globalConfig.get(param));
			str.append(Constants.NEW_LINE);
		}
		for (Map.Entry<String, JobConfig> entry : jobsConfig.entrySet()) {
			// Each job's block is set off by a blank line before it.
			str.append(Constants.NEW_LINE);
			str.append(entry.getValue().getConfigString(entry.getKey()));
			str.append(Constants.NEW_LINE);
		}

		return str.toString();
	}

	/*
	 * Returns JsonObject with the config
	 */
	public JsonObject getConfig() {
		return config;
	}

	public JsonObject getShortConfig() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		// Each job gives only its source_home and sid.
		for (Map.Entry<String, JobConfig> entry : jobsConfig.entrySet()) {
			arrayBuilder.add(entry.getValue().getShortJson());
		}
		builder.add("jobs",arrayBuilder.build());
		return builder.build();
	}
	
	public String validate() {
		// An earlier parse or read failure is reported before any job is checked.
		if ( !valid ) {
			return configError;
		} 
		for (Map.Entry<String, JobConfig> entry : jobsConfig.entrySet()) {
			// Stops at the first job that lacks sid or source_home and returns the localized
			// CONF_INVALID text; null means every job passed.
			if (!entry.getValue().validate())  {
				String error = BasicLanguage.getInstance().txt("CONF_INVALID");
				log.info(Util.getMessage(getClass(),error));
				return error;
			}
		}
		return null;
	}
}
