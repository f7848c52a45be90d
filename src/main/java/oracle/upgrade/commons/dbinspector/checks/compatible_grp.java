/*
 * Fails a restoration run when the compatible value used during upgrade would be higher than the
 * source's current compatible. checkCode reads the restoration flag and current compatible from
 * the engine config, the minimum from C_MINIMUM_COMPATIBLE, and the during-upgrade pfile entry. It
 * then resolves the effective value and compares. Runs without restoration always pass.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Verify that the source Database is not Restored to an lower compatible
 */
@CheckInfo(
        contact = "checkowner4",
        fixable = false,
        lastModified = "12/10/2021"
)
public class compatible_grp extends UpgradeCheck {

    /**
     * Runs at the whole-database level for every source version, and only in the AUTOUPGRADE run
     * scope.
     */
    public compatible_grp(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
        runScope = RunScope.AUTOUPGRADE;
    }

    @Override
    public Action checkCode(final String oh, final String conName) {


        final boolean restorationBeingUsed = engine.getConfig().isRestoration();
        final String currentCompatible = engine.getConfig().getCompatible();
        final String minCompatible = engine.val("C_MINIMUM_COMPATIBLE");
        final String duringPFileCompatible =
                engine.getParamFromPFile("compatible", PFileScope.DURING_UPGRADE, true);

        String compatibleDuringUpgrade;

        // With no pfile entry, the higher of current and minimum is used. A quoted pfile value
        // below the minimum is raised to the minimum. For example, current 12.2.0, minimum 19.0.0
        // and no pfile entry resolve to 19.0.0, and with restoration on, 12.2.0 being lower yields
        // FAILURE.
        if (duringPFileCompatible == null) {
            compatibleDuringUpgrade =
                    UpgradeUtilities.cmpVersions(currentCompatible, minCompatible) > 0 ? currentCompatible : minCompatible;
        } else if (UpgradeUtilities.cmpVersions(duringPFileCompatible.replace("'", ""), minCompatible) < 0) {
            compatibleDuringUpgrade = minCompatible;
        } else {
            // Replace any single quotes.
            compatibleDuringUpgrade = duringPFileCompatible.replace("'", "");
        }


        // If restoring and the source compatible is lower than the target set FAILURE.
        if (UpgradeUtilities.cmpVersions(currentCompatible, compatibleDuringUpgrade) < 0 && restorationBeingUsed) {
            return Action.newJavaResult("FAILURE");
        }

        return Action.newJavaResult("SUCCESS");
    }
}
