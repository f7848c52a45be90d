/*
 * Static helpers for the upgrade status reports: table formatting delegated to the common
 * StatusUtils, a mapping from upgrade stages to progress context values, and a stage's log
 * directory with a fallback. The private constructor keeps the class from being instantiated.
 */
package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.Optional;

import oracle.commons.pojo.Directory;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class StatusUtils {
    private StatusUtils() {

    }
    /**
     * Format a table.
     *
     * @param table Table representation
     * @param logger Logger
     * @return Formatted table.
     */
    public static String formatTable(final String table, final UpgLogger logger) {
        return oracle.commonx.console.cmds.status.StatusUtils.formatTable(table, logger);
    }


    /**
     * Nine stages map to progress context values, with CLONEPDB mapping to progress_clonedb. Every
     * other stage gives an empty Optional, so callers must handle stages that have no progress
     * entry. A null stage throws NullPointerException from the enum switch.
     */
    public static Optional<ContextValues> stageToContextValue(Stage stage) {
        switch (stage) {
            case GRP:
                return Optional.of(ContextValues.progress_grp);
            case PREUPGRADE:
                return Optional.of(ContextValues.progress_preupgrade);
            case CLONEPDB:
                return Optional.of(ContextValues.progress_clonedb);
            case PRECHECKS:
                return Optional.of(ContextValues.progress_prechecks);
            case PREFIXUPS:
                return Optional.of(ContextValues.progress_prefixups);
            case DBUPGRADE:
                return Optional.of(ContextValues.progress_dbupgrade);
            case POSTCHECKS:
                return Optional.of(ContextValues.progress_postchecks);
            case POSTFIXUPS:
                return Optional.of(ContextValues.progress_postfixups);
            case SYSUPDATES:
                return Optional.of(ContextValues.progress_sysupdates);
            default:
                return Optional.empty();
        }

    }


    /**
     * A stage whose getDirectory throws IllegalArgumentException falls back to the job directory.
     * Any other exception propagates to the caller.
     */
    public static Directory stageLogDirectory(Stage stage) {
        try {
            return stage.getDirectory();
        } catch (IllegalArgumentException e) {
            return UpgradeDirectory.JOB_DIRECTORY;
        }
    }


}
