package oracle.upgrade.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Unpacks a zip file into a directory.
 */
public final class ZipTask {

    private final Path zipFile;
    private final Path targetDir;
    private final UpgLogger logger;

    private ZipTask(Path zipFile, Path targetDir, UpgLogger logger) {
        this.zipFile = zipFile;
        this.targetDir = targetDir;
        this.logger = logger;
    }

    public static ZipTask of(Path zipFile, Path targetDir, UpgLogger logger) {
        return new ZipTask(zipFile, targetDir, logger);
    }

    /**
     * Writes every entry under the target directory, replacing existing files; an entry whose
     * name points outside the directory is refused.
     */
    public void unzip() throws IOException {
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", zipFile, targetDir));
        final Path base = targetDir.toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(zipFile); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                final Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) {
                    throw new IOException(entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
