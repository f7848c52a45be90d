/*
 * Reports non-default parameters that are renamed without value changes and whose old name is
 * still in a pfile, and renames them on fixup. checkCode walks the engine's parameter map and
 * collects an "old#new" row for each hit in the DURING_UPGRADE or AFTER_UPGRADE pfile. fixUpCode,
 * when run is true, renames the entry in both scopes. The one exception is commit_write, which is
 * first passed to renameCommitWrite; that method splits it into two parameters when its value has
 * the expected form.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "devowner_a", fixable = true, lastModified = "01/07/19")
public class parameter_rename extends UpgradeCheck {

	public parameter_rename(ChecksEngine engine) {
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

        List<String> renamedParams = new ArrayList<String>();
        
        for(String n : engine.getAllParameters().keySet()){
        
	        Parameter param = engine.getAllParameters().get(n);
	        // This test is the mirror of parameter_new_name_val, which takes the renamed
	        // parameters that do have new values.
	        if ((!param.isDefault()) && (param.isRenamed() && !param.hasNewValues())) {
	        	boolean isOldParamNameIncludedInPfile = false;
	            if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
	                isOldParamNameIncludedInPfile = true;
	            }
	            if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
	            	isOldParamNameIncludedInPfile = true;
	            }
	                      
	            if (isOldParamNameIncludedInPfile) {
	            	renamedParams.add(param.getName() + "#" + param.getRenamedToName());
	            }
	        }
                
        }
        
        if(renamedParams.size()==0){
           return Action.newJavaResult("SUCCESS");
        }else{
        	// The report carries two version strings from the engine, then the table with the
        	// header Parameter#Name.
        	String result = engine.val("DB_VERSION_3_DOTS") + "#" +
        			engine.val("C_ORACLE_HIGH_VERSION_3_DOTS") + "#" + 
        			engine.serializeTable(renamedParams, "#", "Parameter#Name");
    		return Action.newJavaResult(result);
        }

	}

	

	
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run){
            for(String n : engine.getAllParameters().keySet()){
                Parameter param = engine.getAllParameters().get(n);
                if ((!param.isDefault()) && (param.isRenamed() && !param.hasNewValues())) {
                		// Because of the short-circuit, renameCommitWrite runs only for
                		// commit_write. A plain rename follows for any other name, or when
                		// commit_write's value does not match the pattern.
                		if (!param.getName().equalsIgnoreCase("commit_write") || !renameCommitWrite(param)) {
                			engine.updateParamNameInPFile(param.getName(), param.getRenamedToName(), PFileScope.DURING_UPGRADE);
                			engine.updateParamNameInPFile(param.getName(), param.getRenamedToName(), PFileScope.AFTER_UPGRADE);
                		}
                                   
                }
                
            }
        }
        return Action.newJavaFix();
    }


	
	
	/**
	 * Splits commit_write into commit_logging and commit_wait and returns true, or returns false
	 * and changes nothing when the value does not fit. For example, with value 'IMMEDIATE, NOWAIT'
	 * the quotes are stripped, group 1 is IMMEDIATE and group 2 is NOWAIT. In both scopes
	 * commit_write then becomes commit_logging=IMMEDIATE, and commit_wait=NOWAIT is added.
	 */
	private boolean renameCommitWrite(Parameter param) throws Exception {
		Pattern commitWritePattern = Pattern.compile("(IMMEDIATE|BATCH)\\s*,\\s*(WAIT|NOWAIT)");
		// find, rather than matches, lets the pair sit anywhere inside a longer value; the pattern
		// is case-sensitive, so immediate,wait yields false.
		Matcher m = commitWritePattern.matcher(param.getValue().replace("'",""));
		if (m.find()) {
			engine.updateParamNameAndValueInPFile(param.getName(), "commit_logging", m.group(1), PFileScope.DURING_UPGRADE);
			engine.updateParamNameAndValueInPFile(param.getName(), "commit_logging", m.group(1), PFileScope.AFTER_UPGRADE);
			engine.fixUpPfile("commit_wait", m.group(2), PFileOperation.ADD, PFileScope.DURING_UPGRADE);
			engine.fixUpPfile("commit_wait", m.group(2), PFileOperation.ADD, PFileScope.AFTER_UPGRADE);									
		} else {
			return false;
		}
		return true;
	}

}
