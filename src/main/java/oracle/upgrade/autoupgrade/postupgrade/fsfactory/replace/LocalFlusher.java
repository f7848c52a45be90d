package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;

/**
 * Writes the content of the working copy into the local target file, which keeps its owner and
 * permissions, and removes the working copy.
 */
public class LocalFlusher extends FsStage implements Replaceable {

    private static final Language lang = Language.getInstance();

    public LocalFlusher(UpgLogger logger, String instanceName) {
        super(logger, instanceName);
    }

    @Override
    public void replace(Path workingPath, Path targetPath) {
        try {
            flush(workingPath, targetPath, logger);
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Writing the bytes into the target, rather than moving the copy over it, keeps the target's
     * owner and permissions. A missing target is created. The working copy is deleted only after
     * the write succeeds.
     */
    static void flush(Path workingPath, Path targetPath, UpgLogger logger) throws IOException {
        logger.info(lang.entxt("COPY_FILE", workingPath, targetPath));
        Files.write(targetPath, Files.readAllBytes(workingPath));
        Files.delete(workingPath);
    }
}
