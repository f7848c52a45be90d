/*
 * Lists the job stages and classifies each one: pre and post stages by name prefix, the fixup
 * stages, the stage that marks a finished job, and the log directory each stage writes to. These
 * methods implement StageMethods. Declaration order fixes each constant's ordinal.
 */
package oracle.upgrade.commons.pojos.tracing;

import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.Directory;
import oracle.commons.pojo.EnumMapper;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;

public enum Stage implements StageMethods, EnumMapper<Stage, StageMapper.CommonStage, StageMapper> {
    DISPATCH,SETUP,CLONEPDB,REFRESHPDB,GRP,PREUPGRADE,PRECHECKS,PREFIXUPS,DRAIN,CREATEORACLEHOME,DBUPGRADE,UNPLUGWORK,POSTCHECKS,POSTFIXUPS,POSTUPGRADE,NONCDBTOPDB,SYSUPDATES,PDBSUPG,GRPRESTORE,COMPLETED;

    @Override
    public boolean isPre(){
        // Matches by name, so PREUPGRADE, PRECHECKS and PREFIXUPS count as pre stages; a new
        // constant whose name starts with PRE would count too.
        return this.name().toLowerCase().startsWith("pre");
    }

    @Override
    public boolean isPost(){
        // POSTCHECKS, POSTFIXUPS and POSTUPGRADE match.
        return this.name().toLowerCase().startsWith("post");
    }

    /**
     * The database runs from the target home from the upgrade on: DBUPGRADE, PDBSUPG and the post stages.
     */
    @Override
    public boolean isOnTarget(){
        return isPost() || this == DBUPGRADE || this == PDBSUPG;
    }

    @Override
    public boolean isFixUps(){
        return this == PREFIXUPS || this == POSTFIXUPS;
    }

    @Override
    public boolean isJobDone(){
        return this == COMPLETED;
    }

    @Override
    public Directory getDirectory(){
        // DISPATCH, SETUP and COMPLETED fall through to the default job directory. GRP and
        // GRPRESTORE share a directory, as do DBUPGRADE and PDBSUPG, and CLONEPDB and REFRESHPDB.
        Directory dir;
        switch (this){
            case PREUPGRADE : dir = UpgradeDirectory.PREUPGRADE_DIR; break;
            case PRECHECKS : dir = UpgradeDirectory.PRECHECKS_DIR; break;
            case GRP , GRPRESTORE: dir = UpgradeDirectory.GRP_DIR; break;
            case PREFIXUPS: dir = UpgradeDirectory.PREFIXUPS_DIR; break;
            case DRAIN: dir = UpgradeDirectory.DRAIN_DIR; break;
            case CREATEORACLEHOME: dir = UpgradeDirectory.CREATEORACLEHOME_DIR; break;
            case DBUPGRADE, PDBSUPG: dir = UpgradeDirectory.DBUPGRADE_DIR; break;
            case POSTCHECKS: dir = UpgradeDirectory.POSTCHECKS_DIR; break;
            case POSTFIXUPS: dir = UpgradeDirectory.POSTFIXUPS_DIR; break;
            case POSTUPGRADE: dir = UpgradeDirectory.POSTUPGRADE_DIR; break;
            case NONCDBTOPDB: dir = UpgradeDirectory.NONCDB_TO_PDB_DIR; break;
            case UNPLUGWORK: dir = UpgradeDirectory.UNPLUG_DIR; break;
            case CLONEPDB, REFRESHPDB: dir = UpgradeDirectory.CLONEPDB_DIR; break;
            case SYSUPDATES: dir = UpgradeDirectory.SYSUPDATES_DIR; break;
            default: dir = UpgradeDirectory.JOB_DIRECTORY;
        }
        return dir;
    }
}
