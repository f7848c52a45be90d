package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Checks a local file that is edited in place: there is nothing to do when it is missing, and it
 * must be readable and writable.
 */
public class LocalFileEditValidator extends FsValidator {

    private final Language lang = Language.getInstance();
    private final String fileName;

    public LocalFileEditValidator(String fileName, UpgLogger logger, String instanceName) {
        super(logger, instanceName);
        this.fileName = fileName;
    }

    @Override
    protected void validate() {
        sourcePath = Paths.get(fileName);
        // The file is edited in place, so the target is the source itself.
        targetPath = sourcePath;
        // A missing file is logged and stopped rather than failed. Only the first failing check is
        // reported, because the checks are chained with else.
        if (!Files.exists(sourcePath)) {
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST", sourcePath));
            stop();
        } else if (!Files.isReadable(sourcePath)) {
            fail(new IOException(lang.txt("FILE_NOT_READABLE", sourcePath)));
        } else if (!Files.isWritable(sourcePath)) {
            fail(new IOException(lang.txt("FILE_NOT_WRITABLE", sourcePath)));
        }
    }
}
