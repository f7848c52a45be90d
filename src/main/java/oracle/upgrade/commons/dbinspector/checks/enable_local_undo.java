/*
 * RECOMMEND-severity precheck that does real work only for a container database being upgraded in
 * place. There, it asks the engine whether local undo will be enabled for CDB$ROOT during the
 * upgrade. It returns SUCCESS when it will, and the instance SID as the result when it will not.
 * Every other configuration returns SUCCESS, and the check is marked as not PDB compatible.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
        contact      = "devcontact_g",
        fixable      = false,
        lastModified = "05/19/20")
public class enable_local_undo extends UpgradeCheck {

    public enable_local_undo(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible       = false;
        this.fixable             = false;
        this.minIncVersion       = Version.V12101;
        this.maxExcVersion       = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage               = Stage.PRECHECKS;
        this.severity            = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        boolean isCDB = uc.isCdb();

        // Check this only at the CDB level and only for in-place upgrade. 
        if (isCDB && uc.getWorkOption().isInPlaceUpgrade()) {
            if(engine.localUndoWillBeEnabledDuringUpgrade("CDB$ROOT")) {
                return Action.newJavaResult("SUCCESS");
            }
            else {
                // Any result other than SUCCESS is the SID string itself, so the caller receives
                // the instance name as the check's output.
                return Action.newJavaResult(uc.getSID());
            }
        }
        else
            return Action.newJavaResult("SUCCESS");  
    }

}
