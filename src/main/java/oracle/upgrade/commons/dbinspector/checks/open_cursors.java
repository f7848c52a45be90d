/*
 * An error-level pre-upgrade check that applies only when APEX is registered in sys.registry$. It
 * then requires open_cursors to be at least the engine value C_MIN_OPEN_CURSORS. The value is read
 * first from the pfile for the during-upgrade scope and taken from v$parameter only when the pfile
 * has no entry. The fix-up writes the minimum into that same pfile scope, so a later check reads
 * the fixed value first.
 */
package oracle.upgrade.commons.dbinspector.checks;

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
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
		contact="checkowner_a",
		fixable=true,
		lastModified="01/07/19")
public class open_cursors extends UpgradeCheck {


	public open_cursors(ChecksEngine engine) {
		super(engine);
		PDBCompatible   = true;
		fixable         = true;
		minIncVersion   = Constants.NONE;
		maxExcVersion   = Constants.NONE;
		// Marks V18 as the release in which this check is removed.
		removedInRelease=Version.V18;
		stage           = Stage.PRECHECKS;
		severity	= Severity.ERROR;
	}

	@Override
	public Action checkCode(String oh, String conName) 
			throws Exception {
		int openCursors = 0;
		
		// An empty result means no APEX server component is registered, and the cursor limit is
		// not checked.
		List<String> tmp = sql.quickSQL(conName, "select version from sys.registry$ where cid = 'APEX' and namespace='SERVER';");
		// Good if APEX is not here        
		if (tmp.size() == 0)
			return Action.newJavaResult("SUCCESS");
		
		String openCursorsStr = engine.getParamFromPFile("open_cursors", PFileScope.DURING_UPGRADE);
		if (openCursorsStr != null) {
			// Pfile values may be quoted, for example '300' becomes 300 before parsing.
			openCursors = Integer.parseInt(openCursorsStr.replace("'", ""));
		} else {
			// get(0) expects exactly one v$parameter row for open_cursors.
			openCursors = Integer.parseInt(sql.quickSQL(conName, "select value from sys.v$parameter where name='open_cursors';").get(0));
		}
		
		// For example, a minimum of 150 with a current value of 300 passes. A current value of 100
		// fails, and the result joins the minimum, the database version and 100 with '#'.
		if (openCursors >= Integer.parseInt(engine.val("C_MIN_OPEN_CURSORS")))
			return Action.newJavaResult("SUCCESS");
		String result = engine.val("C_MIN_OPEN_CURSORS") + "#" + engine.val("DB_VERSION_4_DOTS") + "#" + Integer.toString(openCursors);
		return Action.newJavaResult(result);
	}

	@Override
	public Action fixUpCode(String oh, String conName, boolean run)
			throws Exception {
		if (run) {
			// UPDATE_OR_ADD replaces an existing open_cursors entry or appends one. Nothing is
			// written when run is false, but the fix marker is returned in both cases.
			engine.fixUpPfile("open_cursors", engine.val("C_MIN_OPEN_CURSORS"), PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
		}
		return Action.newJavaFix();
	}

}
