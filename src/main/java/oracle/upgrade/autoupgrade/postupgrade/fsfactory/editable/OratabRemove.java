/*
 * Deletes the source database's oratab line: the base class finds the first matching line, passes
 * its index here and then writes the file back, so any later matching line stays.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.util.List;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Removes the oratab entry of the source database.
 */
public class OratabRemove extends OratabEdit {

    public OratabRemove(UpgLogger logger, UpgradeConfig uc, Instance instance, UpgradeJob job) {
        super(logger, uc, instance);
    }

    @Override
    protected void edit(List<String> lines, int index) {
        // Removing the line shifts later lines up by one, but the base class writes and returns
        // right after this call without reading the list again.
        lines.remove(index);
    }
}
