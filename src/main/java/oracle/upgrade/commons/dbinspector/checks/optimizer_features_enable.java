/*
 * An error-level check that compares the configured optimizer_features_enable value, taken from
 * the engine, with a value read from the database itself. get_QKSCEV_ADVANCED issues a
 * deliberately invalid ALTER SESSION and pulls a version-like string out of the SQLException
 * message with findInternalValue. If nothing can be extracted, UPG1007 is thrown instead of
 * returning a result. A match fails the check with the value and the target version joined by '#'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1007;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Reads the internal value from the error raised by an invalid
 * 'optimizer_features_enable' setting.
 * Fails if the value of the parameter 'optimizer_features_enable' is that internal value.
 */
@CheckInfo( lastModified = "08/26/21",
            contact		= "checkowner_c",
            fixable		= false
)
public class optimizer_features_enable extends UpgradeCheck 
{
	

	public optimizer_features_enable( ChecksEngine engine )
	{
		super( engine );
		PDBCompatible 	= true;
		fixable			= false;
		minIncVersion	= Constants.NONE;
		maxExcVersion	= Constants.NONE;
		stage			= Stage.PRECHECKS;
		severity		= Severity.ERROR;
	}

	@Override
	public Action checkCode(String oh, String conName) throws AutoUpgException {
		String parameter="optimizer_features_enable";
		String value=engine.getParameterValue(parameter);
		// The reference value must exist before comparing. A null here would otherwise let every
		// configuration pass, so the check aborts instead.
		String specialValue=get_QKSCEV_ADVANCED(conName);
		if(specialValue==null){
			AutoUpgException ex = new UPG1007();
			throw ex;
		}
		
		if(value!=null && value.equals(specialValue)){
				return Action.newJavaResult(value + "#" + uc.getTargetVersion() );
		}else{			
			return Action.newJavaResult("SUCCESS");
		}
		
		
	}

	/**
	 * 'x' is not a valid setting, so the statement is expected to raise. If it succeeds, no
	 * message is available and null is returned, which makes checkCode throw.
	 */
	private String get_QKSCEV_ADVANCED(String conName) {
		String query="alter session set optimizer_features_enable ='x';";
		try {
			sql.quickSQL(conName, query);
		} catch (SQLException e) {
			return findInternalValue(e.getMessage());
		}
		return null;
	}

	private String findInternalValue(String value) {
		Pattern numbers = Pattern.compile("(((\\d+)\\.)+(1))");
		Matcher m =numbers.matcher(value);
		if(m.find()){
			return m.group(1);
		}
		return null;
			
	}


	
	

}
