/*
 * Wraps a filesystem path and forwards existence, access, copy, directory-creation and parent
 * queries to java.nio.file.Files, logging each result through the inherited logger. The query
 * methods log any runtime failure as a warning and then rethrow the same exception, so callers
 * still see the original error. Copying only works between two instances of this class, because
 * the target's own path is needed. getParent and resolve return new instances that share this
 * one's logger.
 */
package oracle.commonx.helpers;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import oracle.commonx.logger.UpgLogger;

class OsFile extends AnyFile {
    OsFile(Path path, UpgLogger logger) {
        super(path, AnyFileType.FILESYSTEM, logger);
    }

    @Override
    boolean exists(LinkOption... options) {
        try {
            boolean exists = Files.exists(path, options);
            logger.info(lang.entxt("LOG_TWO_VALUES", this, exists));
            return exists;
        } catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            throw e;
        }
    }

    @Override
    boolean isReadable() {
        try {
            boolean readable = Files.isReadable(path);
            logger.info(lang.entxt("LOG_TWO_VALUES", this, readable));
            return readable;
        } catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            throw e;
        }
    }

    @Override
    boolean isWritable() {
        try {
            boolean writable = Files.isWritable(path);
            logger.info(lang.entxt("LOG_TWO_VALUES", this, writable));
            return writable;
        } catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            throw e;
        }
    }

    @Override
    OsFile copyTo(AnyFile target, CopyOption... options) throws IOException {
        logger.info(lang.entxt("START"));
        if (!(target instanceof OsFile)) {
            throw new IllegalStateException();
        }
        OsFile osTarget = (OsFile) target;
        logger.info(lang.entxt("COPY_FILE", path.toString(), osTarget.toString()));
        Files.copy(path, osTarget.path, options);
        logger.info(lang.entxt("END"));
        return osTarget;
    }

    @Override
    OsFile createDirectories(FileAttribute<?>... attrs) throws IOException {
        try {
            logger.info(lang.entxt("LOG_ONE_VALUE", this));
            // Creates any missing ancestors as well. Succeeds without error when the directory
            // already exists.
            Files.createDirectories(path, attrs);
            return this;
        } catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            throw e;
        }
    }

    @Override
    public OsFile getParent() {
        try {
            Path parentPath = path.getParent();
            // Path.getParent gives null for a root or a single-name relative path such as "a.txt",
            // and that null is returned as is.
            OsFile parent = parentPath != null ? new OsFile(parentPath, logger) : null;
            logger.info(lang.entxt("LOG_TWO_VALUES", this, parent));
            return parent;
        } catch (Exception e) {
            logger.warn(lang.entxt("UNEXPECTED_ERR"), e);
            throw e;
        }
    }

    @Override
    public OsFile resolve(String other) {
        // Only builds the path and does no logging or filesystem access, so the resolved path does
        // not need to exist.
        return new OsFile(path.resolve(other), logger);
    }
}
