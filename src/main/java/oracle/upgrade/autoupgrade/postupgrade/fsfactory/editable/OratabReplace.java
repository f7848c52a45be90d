/*
 * Rewrites the source database's oratab line so that it names the target home; the base class
 * picks the first matching line and writes the file back after this edit.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Points the oratab entry of the source database at the target home.
 */
public class OratabReplace extends OratabEdit {

    public OratabReplace(UpgLogger logger, UpgradeConfig uc, Instance instance, UpgradeJob job) {
        super(logger, uc, instance);
    }

    @Override
    protected void edit(List<String> lines, int index) {
        // String.replace swaps every literal occurrence in that line, so with source /u01/db19 and
        // target /u01/db21 the line orcl:/u01/db19:Y becomes orcl:/u01/db21:Y, and a trailing
        // comment that names the old home changes too.
        lines.set(index, lines.get(index).replace(uc.getSourceHome(), uc.getTargetHome()));
    }
}
