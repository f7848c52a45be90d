/*
 * Runs one count query against sys.wri$_emx_files in the given container directly from Java,
 * instead of returning a PL/SQL action, and turns the count into a Java result at once. It is an
 * INFO-severity precheck introduced in V23.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Reports FAILURE when an EM Express (emsaasui) file is present.
 */
@CheckInfo(
        contact      = "devcontact_e",
        fixable      = false,
        lastModified = "05/23/23")
public class em_express_present extends UpgradeCheck {

    public em_express_present(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible       = true;
        this.fixable             = false;
        this.introducedInRelease = Version.V23;
        this.stage               = Stage.PRECHECKS;
        this.severity            = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException { 
        List<String> result = this.sql.quickSQL(conName,"select count(name) from sys.wri$_emx_files where name like 'emsaasui%';");
        // Only the first returned value is read, trimmed so surrounding spaces do not matter. An
        // empty list is treated like a count of zero and yields SUCCESS, while any other value,
        // for example "3", yields FAILURE.
        if (result.isEmpty() || result.get(0).trim().equals("0")) {
            return Action.newJavaResult("SUCCESS");
        }
        return Action.newJavaResult("FAILURE");
    }
}
