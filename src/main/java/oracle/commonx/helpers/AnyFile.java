package oracle.commonx.helpers;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Objects;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

/**
 * A file wherever it is stored, handled through the static operations of this class. Only
 * files of the operating system (OsFile) are supported.
 */
public abstract class AnyFile {

    /**
     * Where a file is stored.
     */
    public enum AnyFileType {
        FILESYSTEM
    }

    protected final Path path;
    protected final AnyFileType anyFileType;
    protected final UpgLogger logger;
    protected final Language lang = Language.getInstance();

    AnyFile(Path path, AnyFileType anyFileType, UpgLogger logger) {
        // The path is never null, which equals and hashCode rely on.
        this.path = Objects.requireNonNull(path);
        this.anyFileType = anyFileType;
        this.logger = logger;
    }

    abstract boolean exists(LinkOption... options);

    abstract boolean isReadable();

    abstract boolean isWritable();

    abstract AnyFile copyTo(AnyFile target, CopyOption... options) throws IOException;

    abstract AnyFile createDirectories(FileAttribute<?>... attrs) throws IOException;

    public abstract AnyFile getParent();

    public abstract AnyFile resolve(String other);

    /**
     * A file whose operations are not logged.
     */
    public static AnyFile newFile(Path path) {
        // The quiet overload: an empty environment and a logger that writes nothing.
        return newFile(path, ExecutionEnv.getEmptyEnv(), Utilities.getNoLoggingLogger());
    }

    /**
     * @param env the environment of the home the file belongs to
     */
    public static AnyFile newFile(Path path, ExecutionEnv env, UpgLogger logger) {
        // Always an OsFile.
        return new OsFile(path, logger);
    }

    public static boolean exists(AnyFile file) {
        return file.exists();
    }

    public static boolean isReadable(AnyFile file) {
        return file.isReadable();
    }

    public static boolean isWritable(AnyFile file) {
        return file.isWritable();
    }

    public static boolean isSameFile(AnyFile file1, AnyFile file2) throws IOException {
        // Files of different types are never the same. Files.isSameFile returns true for equal
        // paths without touching the disk, and otherwise may throw IOException, for example when a
        // file is missing.
        return file1.anyFileType == file2.anyFileType && Files.isSameFile(file1.path, file2.path);
    }

    public static AnyFile createDirectories(AnyFile dir) throws IOException {
        return dir.createDirectories();
    }

    /**
     * Copies source to target; an existing target makes it fail.
     *
     * @return the target
     */
    public static AnyFile copy(AnyFile source, AnyFile target) throws IOException {
        return source.copyTo(target);
    }

    public Path getPath() {
        return path;
    }

    public AnyFileType getAnyFileType() {
        return anyFileType;
    }

    /**
     * Two files are equal when they are of the same type and path.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares path text, not files. A relative and an absolute path to one file are unequal;
        // isSameFile tells those apart.
        return obj instanceof AnyFile && ((AnyFile) obj).anyFileType == anyFileType && ((AnyFile) obj).path.equals(path);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares.
        return Objects.hash(anyFileType, path);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
