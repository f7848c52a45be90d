/*
 * Warning-level precheck that, only for the unplugPlug work option, returns the container name,
 * SID and target CDB joined with DELIMITER_CHAR. Every other work option returns SUCCESS.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
    contact = "contact08",
    fixable = false,
    lastModified = "04/28/20"
)
public class unplug_plug_upgrade extends UpgradeCheck {
    public unplug_plug_upgrade(
        final ChecksEngine engine
    ) {
        super(engine);
        PDBCompatible = true;
        fixable              = false;
        minIncVersion        = Version.V12102;
        maxExcVersion        = Constants.NONE;
        introducedInRelease  = Version.V122;
        stage                = Stage.PRECHECKS;
        severity             = Severity.WARNING;
    }

    @Override
    public Action checkCode(
        String oh,
        String conName
    ) {
        // In unplug/plug mode the result is never SUCCESS, so every container gets the warning.
        // For example, container A, SID B and target CDB C give A, B and C separated by
        // DELIMITER_CHAR, and String.join writes a null value as "null".
        if (uc.getWorkOption() == WorkOption.unplugPlug) {
            return Action.newJavaResult(String.join(DELIMITER_CHAR, conName, uc.getSID(), uc.getTargetCdb()));
        } else {
            return Action.newJavaResult("SUCCESS");
        }
    }
}
