/*
 * Drain step that runs the post-upgrade tnsnames file-system step, TnsNames, for a Data Guard job,
 * built from the same config, logger and job id; only its progress message text is its own.
 */
package oracle.upgrade.autoupgrade.drain;

import java.util.Optional;

import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.TnsNames;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class TnsNamesDG extends BackBone implements DrainStep{

    private final oracle.commonx.lang.Language lang =
        oracle.commonx.lang.Language.getInstance();
    private String errorMessage;
    final TnsNames tnsNames;

    public TnsNamesDG(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        // TnsNames is created once here, so repeated executeStep calls reuse the same instance.
        this.tnsNames = new TnsNames(uc, logger, jobId);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        tnsNames.executeStep();
    }

    @Override
    public String getMessage() {
        return lang.txt("DG_TNS_NAMES_WORK");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
