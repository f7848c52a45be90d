/*
 * Reports, for the CDB root only, the PDB count, the number of PDBs upgraded in parallel, and
 * localized texts for the parallel mode and the upgrade method. Any other container, or a non-CDB,
 * gets SUCCESS.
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

/**
 * Report the upgrade cycle details for a CDB root
 */
@CheckInfo(contact = "DEVFOUR", fixable = false, lastModified = "05/13/17")
public class cycle_number extends UpgradeCheck {

    public cycle_number(ChecksEngine engine) {
        super(engine);
        this.PDBCompatible = false;
        this.fixable = false;
        this.minIncVersion = Version.V12101;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V18;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.INFO;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {

        boolean isCDB = engine.getConfig().isCdb();

        // Both conditions are required: the database must be a CDB and conName must be its root.
        if (isCDB && engine.dbIsRoot(conName)) {
            // Four fields are joined with '#': the DB_N_PDBS value, the NUM_PDBS_UPG_IN_PARALLEL
            // value, then the parallel text and the method text. The two texts use the REPLAY keys
            // when the config is in replay mode and the CLASSIC keys otherwise.
            return Action.newJavaResult(
                    engine.val("DB_N_PDBS") + "#"
                    + engine.val("NUM_PDBS_UPG_IN_PARALLEL") + "#"
                    + lang.txt(engine.getConfig().isReplay()
                            ? "CYCLE_NUMBER_PARALLEL_REPLAY"
                            : "CYCLE_NUMBER_PARALLEL_CLASSIC"
                    ) + "#"
                    + lang.txt(engine.getConfig().isReplay()
                            ? "CYCLE_NUMBER_METHOD_REPLAY"
                            : "CYCLE_NUMBER_METHOD_CLASSIC"
                    )
            );
        }

        return Action.newJavaResult("SUCCESS");
    }
}
