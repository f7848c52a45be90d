/*
 * Holds the settings of one job from the request body. Every key is checked against
 * Config.local_parameters, values holding CR or LF are rejected, and log_dir is added last, so it
 * replaces any value the body gave.
 */
package oracle.upgrade.autoupgrade.rest.pojos;

import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.upgrade.autoupgrade.rest.Constants;
import oracle.upgrade.autoupgrade.rest.Util;
import oracle.upgrade.commons.lang.BasicLanguage;

public class JobConfig {
	private final BasicLanguage lang = BasicLanguage.getInstance();
	private final Map<String,String> jobConfig = new HashMap<>();
	
	public JobConfig(JsonObject home, String logDir) throws Exception {
		/**
		* Read the AutoUpgrade config for this job
		 */
		for (String key : home.keySet()) {
			// An unlisted key throws, and the exception is caught and reported by Config.init.
			if ( Config.local_parameters.contains(key) ) {
				String value = Util.getString(home,key);
				if ( value != null ) {
					// Values are later written one per line, so line breaks are refused here.
					if ( value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0 ) {
						throw new Exception(lang.txt("INVALID_CONFIG_PARAM")+key);
					}
					jobConfig.put(key, value);
				}
			} else {
				throw new Exception(lang.txt("INVALID_CONFIG_PARAM")+key);
			}
		}
		/**
		* We need to add log_dir in the AutoUpgrade config.
		*/
		jobConfig.put("log_dir", logDir);
	}
	public String getSid() {
		return jobConfig.get("sid");
	}
	public String getSource_home() {
		return jobConfig.get("source_home");
	}
	/**
	 * With jobName "job_0" and sid X this yields the line "job_0.sid=X"; lines follow HashMap
	 * order.
	 */
	public String getConfigString(String jobName){
		StringBuffer str = new StringBuffer();
		for(String param : jobConfig.keySet()) {
			str.append(jobName).append(".").append(param).append("=").append(jobConfig.get(param));
			str.append(Constants.NEW_LINE);
		}
		return str.toString();
		
	}
	public boolean validate() {
		// A job counts as valid only when both sid and source_home are present.
		if ( getSid() != null && getSource_home() !=null ) {
			return true;
		}
		return false;
	}

	public JsonObject getShortJson(){
		JsonObjectBuilder builder = Json.createObjectBuilder();
		// Builds the short summary listed in Config.getShortConfig.
		builder.add("source_home",getSource_home());
		builder.add("sid",getSid());
		return builder.build();
	}
}
