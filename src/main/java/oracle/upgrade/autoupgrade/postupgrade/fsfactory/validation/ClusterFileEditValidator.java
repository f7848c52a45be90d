package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Paths;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Checks a file of another node of the cluster that is edited in place: there is nothing to do
 * when it is missing there, and it must be readable and writable.
 */
public class ClusterFileEditValidator extends FsValidator {

    private final Language lang = Language.getInstance();
    private final String fileName;
    private final String hostname;

    public ClusterFileEditValidator(String fileName, UpgLogger logger, Instance instance, UpgradeConfig uc) {
        super(logger, instance.getInstanceName());
        this.fileName = fileName;
        this.hostname = instance.getHostName();
    }

    @Override
    protected void validate() {
        // An edit in place has one file, so source and target are the same path and the
        // terraformer fetches it only once.
        sourcePath = Paths.get(fileName);
        targetPath = sourcePath;
        try {
            // A missing file is not an error: the stage stops and the later stages are skipped.
            // The checks run in order, so only the first failing condition is reported.
            if (!ClusterwareUtils.fileExists(fileName, hostname, logger)) {
                logger.info(lang.entxt("FILE_DOES_NOT_EXIST_M1", fileName, hostname));
                stop();
            } else if (!ClusterwareUtils.remoteFileIsReadable(fileName, hostname, logger)) {
                // Throwing here routes the message to fail() below.
                throw new IOException(lang.txt("FILE_NOT_READABLE", fileName));
            } else if (!ClusterwareUtils.remoteFileIsWriteable(fileName, hostname, logger)) {
                throw new IOException(lang.txt("FILE_NOT_WRITABLE", fileName));
            }
        } catch (IOException e) {
            fail(e);
        }
    }
}
