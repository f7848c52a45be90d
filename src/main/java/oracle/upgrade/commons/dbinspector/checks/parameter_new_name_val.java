/*
 * Flags non-default parameters that are renamed and also carry replacement values, when a pfile
 * still holds the old name or holds the old value under the new name. On fixup it rewrites both
 * the name and the value. checkCode and fixUpCode each walk the engine's full parameter map with
 * the same selection test, and both use getNewValue to map the current value to its replacement.
 * The check collects one "old#new#value" row per hit and returns them as a table. The fixup acts
 * only when run is true and updates the DURING_UPGRADE and AFTER_UPGRADE pfiles alike.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "devowner_a", fixable = true, lastModified = "01/07/19")
public class parameter_new_name_val extends UpgradeCheck {

	public parameter_new_name_val(ChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = true;
		minIncVersion = Constants.NONE;
		maxExcVersion = Constants.NONE;
		introducedInRelease = Version.V122;
		stage = Stage.PRECHECKS;
		severity = Severity.ERROR;
		serialFixUp = true;
	}

	@Override
	public Action checkCode(String oh, String conName) throws Exception {

        List<String> newNameValParams = new ArrayList<String>();
        
        for(String n : engine.getAllParameters().keySet()){
	        Parameter param = engine.getAllParameters().get(n);
	        // Renamed parameters without new values fall to parameter_rename, which tests the
	        // opposite of hasNewValues, so each renamed parameter is handled by just one of the
	        // two checks.
	        if ((!param.isDefault()) && (param.isRenamed() && param.hasNewValues())) {
	            boolean isOldParamNameIncludedInPfile = false, isOldParamValueIncludedInPfile = false;
	            // When the new name equals the old one ignoring case, finding the old name in a
	            // pfile proves nothing, so only the value test below can flag the parameter.
	            if (!param.getName().equalsIgnoreCase(param.getRenamedToName())) {
	                if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
	                    isOldParamNameIncludedInPfile = true;
	                }
	                if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
	                    isOldParamNameIncludedInPfile = true;
	                }
	            }
	            
	            String newValue = getNewValue(param);
	            if (newValue != null) {               
	                // Single quotes are dropped on both sides before a case-insensitive compare,
	                // so a pfile entry 'Abc' matches a current value ABC.
	                String currentValue = param.getValue().replace("'", "");
	                String paramInPfile = engine.getParamFromPFile(param.getRenamedToName(), PFileScope.DURING_UPGRADE);
	                if (paramInPfile != null && paramInPfile.replace("'", "").equalsIgnoreCase(currentValue)) {
                        isOldParamValueIncludedInPfile = true;
	                }
	          
	                paramInPfile = engine.getParamFromPFile(param.getRenamedToName(), PFileScope.AFTER_UPGRADE);
                    if (paramInPfile != null && paramInPfile.replace("'", "").equalsIgnoreCase(currentValue)) {
                        isOldParamValueIncludedInPfile = true;
                    }	               
	            }

				// Either kind of evidence, in either scope, is enough, and the parameter is still
				// reported only once.
				if (isOldParamNameIncludedInPfile || isOldParamValueIncludedInPfile) {
					newNameValParams.add(param.getName() + "#" + param.getRenamedToName() + "#" + newValue);
				}
	        }

        }
        
        if(newNameValParams.size()==0){
           return Action.newJavaResult("SUCCESS");
        }else{
        	// The report starts with the engine's C_ORACLE_VERSION_REPORT value, followed by the
        	// rows joined by '#' under the header Parameter#Name#New value.
        	String result = engine.val("C_ORACLE_VERSION_REPORT") + "#" + engine.serializeTable(newNameValParams, "#", "Parameter#Name#New value");
            return  Action.newJavaResult(result);
        }

	}

	
	
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run){
            for(String pName : engine.getAllParameters().keySet()){
                Parameter param = engine.getAllParameters().get(pName);
                // Unlike checkCode, the fixup does not first look for the parameter in the pfiles;
                // it asks the engine to update every selected parameter in both scopes.
                if ((!param.isDefault()) && (param.isRenamed() && param.hasNewValues())) {
                	String newValue = getNewValue(param);
                	engine.updateParamNameAndValueInPFile(param.getName(), param.getRenamedToName(), newValue, PFileScope.DURING_UPGRADE);
                	engine.updateParamNameAndValueInPFile(param.getName(), param.getRenamedToName(), newValue, PFileScope.AFTER_UPGRADE);
                   
                }
            }
        }
        return Action.newJavaFix();
    }

	/**
	 * Returns the replacement for the current value, or null when no key of getNewValue() equals
	 * it ignoring case and quotes; if several keys match, the last one iterated wins. For example,
	 * a current value 'TRUE' becomes TRUE and picks the entry stored under key true.
	 */
	private String getNewValue(Parameter param) {
		String currentValue = param.getValue().replace("'", "");
		String newValue = null;
		for (String oValue : param.getNewValue().keySet()) {
		    if (currentValue.equalsIgnoreCase(oValue)) {
		        newValue = param.getNewValue().get(oValue);
		    }
		}

		return newValue;
	}

	

}
