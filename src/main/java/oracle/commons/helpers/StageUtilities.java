package oracle.commons.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import oracle.commons.config.Settings;
import oracle.commons.utils.errors.COM116;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.autoupgrade.dbchecks.standard.fixups.FixUpsController;
import oracle.upgrade.commons.io.pfile.PFileManager;
import oracle.upgrade.commons.io.pfile.PFileReplicator;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Steps shared by the checks and fixups stages.
 */
public final class StageUtilities {

    private StageUtilities() {
    }

    /**
     * Writes the PFILEs of the upgrade: the one before the upgrade from the parameters of the
     * running source database, and from it the ones used during and after the upgrade, with the
     * user's del/add PFILE changes applied and the hidden parameters taken out. Existing files
     * are kept, so fixups already written into them stay.
     */
    public static void generatePFiles(UpgradeConfig uc, UpgLogger logger) throws CommonException, IOException {
        // Made first, because the other two PFILEs are copied from it; its directory may not exist
        // yet.
        final Path before = Paths.get(PFileScope.BEFORE_UPGRADE.getFullPFileLocation(uc));
        Files.createDirectories(before.getParent());
        PFileReplicator.newInstance(uc, logger, before.toString()).createPFile();

        generatePFile(before, PFileScope.DURING_UPGRADE, uc, logger,
                uc.getGlobalDelDuringUpgradePFile(), uc.getGlobalAddDuringUpgradePFile(),
                uc.getLocalDelDuringUpgradePFile(), uc.getLocalAddDuringUpgradePFile());
        generatePFile(before, PFileScope.AFTER_UPGRADE, uc, logger,
                uc.getGlobalDelAfterUpgradePFile(), uc.getGlobalAddAfterUpgradePFile(),
                uc.getLocalDelAfterUpgradePFile(), uc.getLocalAddAfterUpgradePFile());
    }

    private static void generatePFile(Path before, PFileScope scope, UpgradeConfig uc, UpgLogger logger,
                                      String globalDel, String globalAdd, String localDel, String localAdd)
            throws CommonException, IOException {
        final Path pfile = Paths.get(scope.getFullPFileLocation(uc));
        // An existing file is left as is, so changes written into it by earlier fixups stay.
        if (Files.exists(pfile)) {
            logger.info(Language.getInstance().entxt("LOG_ONE_VALUE", pfile));
            return;
        }
        // The copy is edited in place: the user's del/add changes go in, then the hidden
        // parameters are taken out.
        Files.copy(before, pfile);
        try {
            final PFileManager manager = PFileManager.newSmartInstance(pfile, logger);
            manager.addCustomPFileChanges(globalDel, globalAdd, localDel, localAdd);
            manager.removeHiddenParameters();
        } catch (Exception e) {
            // A half-edited file would be kept by the exists check of the next run, so it is
            // removed and rebuilt then.
            Files.deleteIfExists(pfile);
            throw e;
        }
    }

    /**
     * Fixups that failed at run time (already reported one by one) fail the stage in FIXUPS
     * mode, whose only work they are; in the other modes the job goes on.
     *
     * @throws CommonException in FIXUPS mode when a fixup failed
     */
    public static void evaluateFixupsForRuntimeFailures(FixUpsController<?, ?, ?, ?> controller, UpgLogger logger)
            throws CommonException {
        // Counts the failed fixups in all the lists, not the entries: lists of 2 and 1 give 3.
        final int failed = controller.getExecErrorsFixup().values().stream().mapToInt(List::size).sum();
        if (failed == 0) {
            return;
        }
        logger.warn(Language.getInstance().entxt("EF_MX2", failed));
        // In the other modes the failures are only logged as a warning.
        if (Settings.getInstance().getDepMode() == DeployMode.FIXUPS) {
            throw new COM116(Language.getInstance().entxt("EF_MX2", failed));
        }
    }
}
