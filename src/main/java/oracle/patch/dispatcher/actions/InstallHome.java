package oracle.patch.dispatcher.actions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.IO102;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.dispatcher.def.ProcessPatchJobAction;
import oracle.patch.patchzip.PatchFolder;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchDirectory;
import oracle.patch.pojo.PatchJob;
import oracle.upgrade.autoupgrade.utils.errors.UPG1008;
import oracle.upgrade.commons.io.ZipTask;

/**
 * Makes the new home of the job from the image in the patch folder, the zip file at its top (a
 * base release image, or a gold image when the config says so): the image is unpacked into the
 * target home with the modes of its files, and its installer runs silently with the inventory and
 * the groups of the source home. The patches of the folder that the patch parameter asks for are
 * then kept for the OPATCH stage; a gold image holds its patches already.
 */
public class InstallHome extends ProcessPatchJobAction {

    private final Path installDir;

    public InstallHome(final PatchConfig config, final PatchJob job, final UpgLogger jobLogger) {
        super(config, job, jobLogger, ExecutionEnv.SelectDB.SOURCE);
        this.installDir = config.getPath(PatchDirectory.INSTALL_DIR);
    }

    @Override
    public boolean executePatchStage() throws CommonException {
        final Path sourceHome = Paths.get(config.getSourceHome());
        // The inventory and groups of the new home are read from the source home's oraInst.loc and
        // rdbms/lib/config.c.
        final OracleInstallDetails details = new OracleInstallDetails(sourceHome.resolve("oraInst.loc"),
                sourceHome.resolve(Paths.get("rdbms", "lib", "config.c")));
        logger.info(details.toString());
        final Path targetHome = Paths.get(config.getTargetHome());
        // Found before anything is written, so a folder with no zip fails before the target home
        // is touched.
        final Path image = findImage();
        updateMessage(lang.txt("INSTALL_HOME_MSG", image));
        logger.infoBoth("INSTALL_HOME", image, targetHome);
        unzip(image, targetHome);
        // Half the progress is the unzip, the other half the installer.
        progress.updateProgressPercentage(50);

        final List<String> commandLine = Arrays.asList(targetHome.resolve("runInstaller").toString(), "-silent",
                "ORACLE_HOME=" + targetHome,
                "ORACLE_BASE=" + Utilities.getNotDefinedOptional(config.getTargetBase()).orElse(config.getSourceBase()),
                "INVENTORY_LOCATION=" + details.inventoryLocation,
                "UNIX_GROUP_NAME=" + details.installGroup,
                "OSDBA_GROUP=" + details.dbaGroup,
                "OSOPER_GROUP=" + details.operGroup,
                "OSASM_GROUP=" + details.asmGroup,
                "OSBACKUPDBA_GROUP=" + details.bkpGroup,
                "OSDGDBA_GROUP=" + details.dgdGroup,
                "OSKMDBA_GROUP=" + details.kmtGroup,
                "OSRACDBA_GROUP=" + details.racGroup);
        final Path outputDest = installDir.resolve("install_home.log");
        // The log of an earlier attempt is backed up before this run writes to the same file.
        Utilities.backupFile(outputDest, logger);
        final ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, outputDest.toString(),
                Collections.singletonList((Consumer<String>) this::keepJobUpdated));
        // A failed installer fails the stage with the path of its log.
        if (!result.wasSuccessful()) {
            throw new UPG1008(outputDest.toString());
        }
        progress.updateProgressPercentage(100);

        addJobContext(PatchContext.PATCHES_TO_INSTALL,
                config.getUseGoldImage() == GoldImage.YES ? Collections.emptyList() : PatchFolder.select(config));
        return true;
    }

    /**
     * @return the first (by name) zip file at the top of the patch folder
     */
    private Path findImage() throws IO102 {
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(config.getFolder())) {
            // Only regular files ending in lower-case ".zip", sorted by path; e.g. "a.zip" is
            // taken before "b.zip".
            return files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".zip"))
                    .sorted().findFirst()
                    .orElseThrow(() -> new NoSuchFileException(config.getFolder().resolve("*.zip").toString()));
        }
        catch (IOException e) {
            // Also catches the NoSuchFileException thrown when no zip is found.
            throw new IO102(e);
        }
    }

    /**
     * Unpacks the image, the modes of its files kept, so that its programs stay executable.
     */
    private void unzip(final Path image, final Path targetHome) throws IO102 {
        try {
            ZipTask.of(image, targetHome, logger).unzip();
        }
        catch (IOException e) {
            throw new IO102(e);
        }
    }
}
