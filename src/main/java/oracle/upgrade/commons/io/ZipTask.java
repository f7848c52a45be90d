/*
 * Extracts a zip archive into a target directory through the JDK zip file system provider. A
 * caller builds the task with of, then calls unzip; the task keeps only the two paths and the
 * logger, so running it again just overwrites the same files.
 */
package oracle.upgrade.commons.io;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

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
     * Writes every entry under the target directory, replacing existing files, each file with the
     * modes the zip keeps for it (so that programs stay executable); an entry whose name points
     * outside the directory is refused.
     */
    @SuppressWarnings("unchecked")
    public void unzip() throws IOException {
        logger.info(Language.getInstance().entxt("LOG_TWO_VALUES", zipFile, targetDir));
        final Path base = targetDir.toAbsolutePath().normalize();
        // enablePosixFileAttributes makes the zip provider expose each entry's stored Unix modes
        // as the zip:permissions attribute read below.
        try (FileSystem zip = FileSystems.newFileSystem(zipFile, Map.of("enablePosixFileAttributes", "true"));
             Stream<Path> entries = Files.walk(zip.getPath("/"))) {
            for (final Path entry : (Iterable<Path>) entries::iterator) {
                // The relative path is resolved as a string because resolve accepts only paths of
                // the same provider; normalize folds .. segments, so an entry such as ../x lands
                // outside base and fails the check below.
                final Path target = base.resolve(zip.getPath("/").relativize(entry).toString()).normalize();
                if (!target.startsWith(base)) {
                    throw new IOException(entry.toString());
                }
                if (Files.isDirectory(entry)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(entry, target, StandardCopyOption.REPLACE_EXISTING);
                    // Null when the entry stores no modes; the copied file then keeps the default
                    // modes it was created with.
                    final Object modes = Files.getAttribute(entry, "zip:permissions");
                    if (modes != null) {
                        Files.setPosixFilePermissions(target, (Set<PosixFilePermission>) modes);
                    }
                }
            }
        }
    }
}
