/*
 * Post-upgrade step that builds the target's final spfile through DbCreateSpFile. It uses SQL run
 * from the target home and an error checker for this SID and job. Which pfile is used is fixed at
 * construction, and the short constructor picks the after-upgrade one. The status starts as
 * PENDING and is reported through localized and English details.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1407;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.io.DbCreateSpFile;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Post-upgrade step that creates the final spfile of the database in the target: from the
 * after-upgrade pfile, or, for a patch run in normal mode, from the pfile the database runs on.
 */
public class CreateFinalSpfile extends BackBone implements PostUpgradeStep {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean fromAfterPfile;
    private PostActions.PostStatus status = PostActions.PostStatus.PENDING;

    public CreateFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this(uc, logger, jobId, true);
    }

    /**
     * @param fromAfterPfile true for the after-upgrade pfile, false for the during-upgrade pfile
     */
    public CreateFinalSpfile(UpgradeConfig uc, UpgLogger logger, int jobId, boolean fromAfterPfile) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
        this.fromAfterPfile = fromAfterPfile;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        // FAILURE is set first, so any exception below leaves the step reported as failed; only a
        // run that completes reaches SUCCESS.
        status = PostActions.PostStatus.FAILURE;
        CheckForErrors checkForErrors = new CheckForErrors(uc.getTargetHome(), uc.getSID(), logger,
                uc.getIgnoreErrorsAry(), getJob());
        DbCreateSpFile spFile = new DbCreateSpFile(uc, logger, ExecuteSql.execFromTarget(logger, uc), checkForErrors);
        if (fromAfterPfile) {
            spFile.createSpfileFromAfterPfile();
        } else if (spFile.createSpfileFromDuringPfile().getStatus() != 0) {
            throw (UPG1407) new UPG1407(lang.txt("CREATE_SP_FAIL")).setStatusErrorMsg(lang.txt("CREATE_SP_FAIL"));
        }
        status = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public String getMessage() {
        return lang.txt("CREATE_SP");
    }

    @Override
    public String getDetails() {
        // Status names double as text keys, so FAILURE is shown as the text stored under that key.
        return lang.txt(status.name());
    }

    @Override
    public String getENDetails() {
        return lang.entxt(status.name());
    }
}
