package oracle.patch.pojo;

import oracle.commons.pojo.Directory;
import oracle.commons.pojo.StageMethods;

/**
 * The stages of a patch job: SETUP while it waits, PRECHECKS for the checks of an analyze run,
 * INSTALL making the new home from the image, OPATCH installing the patches into it, AUTOUPGRADE
 * moving the database to it with the upgrade utility, and COMPLETED at the end. The shared checks
 * and reports name the stages of fixups and of the checks after patching too: PREFIXUPS,
 * POSTCHECKS and POSTFIXUPS.
 */
public enum PatchStage implements StageMethods {
    /**
     * values() follows this order, and the job starter adds stage folders in it.
     */
    SETUP,
    PRECHECKS,
    PREFIXUPS,
    INSTALL,
    OPATCH,
    AUTOUPGRADE,
    POSTCHECKS,
    POSTFIXUPS,
    COMPLETED;

    @Override
    public boolean isPre() {
        // INSTALL, OPATCH and AUTOUPGRADE are neither pre nor post.
        return this == PRECHECKS || this == PREFIXUPS;
    }

    @Override
    public boolean isPost() {
        return this == POSTCHECKS || this == POSTFIXUPS;
    }

    @Override
    public boolean isFixUps() {
        return this == PREFIXUPS || this == POSTFIXUPS;
    }

    @Override
    public boolean isJobDone() {
        // A job stopped in ERROR keeps its failing stage, so it is never counted as done.
        return this == COMPLETED;
    }

    /**
     * SETUP and COMPLETED work in the job directory.
     */
    @Override
    public Directory getDirectory() {
        switch (this) {
            case PRECHECKS: return Directory.PRECHECKS_DIR;
            case PREFIXUPS: return Directory.PREFIXUPS_DIR;
            case INSTALL: return PatchDirectory.INSTALL_DIR;
            case OPATCH: return PatchDirectory.OPATCH_DIR;
            case AUTOUPGRADE: return PatchDirectory.AUTOUPGRADE_DIR;
            case POSTCHECKS: return Directory.POSTCHECKS_DIR;
            case POSTFIXUPS: return Directory.POSTFIXUPS_DIR;
            // SETUP, COMPLETED and any new constant without a case land here, and the job starter
            // then adds no folder for them.
            default: return Directory.JOB_DIRECTORY;
        }
    }
}
