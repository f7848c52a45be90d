/*
 * Finds obsolete parameters still set in a pfile and, on fixup, deletes them. checkCode walks the
 * engine's parameter map and keeps the name of each obsolete parameter found in the DURING_UPGRADE
 * or AFTER_UPGRADE pfile. It returns those names as a one-column table, or SUCCESS when none are
 * found. fixUpCode repeats the walk and deletes the entry from each scope where it is present, and
 * changes nothing when run is false.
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
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "devowner_a", fixable = true, lastModified = "01/07/19")
public class parameter_obsolete extends UpgradeCheck {

	public parameter_obsolete(ChecksEngine engine) {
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

        List<String> obsoletedParams = new ArrayList<String>();
        
        for(String n : engine.getAllParameters().keySet()){
        
	        Parameter param = engine.getAllParameters().get(n);
	        // Unlike the rename checks, isDefault is not tested here; presence in a pfile alone
	        // decides.
	        if(param.isObsoleted()){
	        	boolean isIncludedInPfile = false;
	            if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
	            	isIncludedInPfile = true;
	            }
	            if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
	            	isIncludedInPfile = true;
	            }
	                    
	            // A parameter found in both scopes is still listed once.
	            if (isIncludedInPfile) {
	            	obsoletedParams.add(param.getName());
	            }
	        }   
        }
        
        if(obsoletedParams.size()==0){
           return Action.newJavaResult("SUCCESS");
        }else{
    		// Rows are returned under the single header Parameter, with '#' as the separator.
    		return Action.newJavaResult(engine.serializeTable(obsoletedParams, "#", "Parameter"));
    	}		
            
	}

	

	
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run){
            for(String n : engine.getAllParameters().keySet()){
                Parameter param = engine.getAllParameters().get(n);
                if(param.isObsoleted()){
                	// Each scope is checked on its own, so a delete is requested only where the
                	// entry exists; an empty string is passed as the value because a delete needs
                	// none.
                	if (engine.getParamFromPFile(param.getName(), PFileScope.DURING_UPGRADE) != null) {
                		engine.fixUpPfile(param.getName(), "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
                    }
                    if (engine.getParamFromPFile(param.getName(), PFileScope.AFTER_UPGRADE) != null) {
                    	engine.fixUpPfile(param.getName(), "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
                    }                                             
                }
                
            }
        }
        // The fix action is returned whether or not run was true.
        return Action.newJavaFix();
    }

}
