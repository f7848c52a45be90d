/*
 * Places and removes the pfile named init<SID>.ora in a given directory. copyPfile copies the
 * during-upgrade pfile into place only when no such file exists yet, and removePfileAfterDbUpgrade
 * deletes it later; getPfileName builds the name for both.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1600;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispatcherOSHelper {

    /**
     * Returns true both when the file was already there and when the copy succeeded; any
     * IOException becomes UPG1600 with a localized status message. For example, with SID "orcl"
     * the file checked is targetPath/initorcl.ora, copied from sourcePath/duringUpgradePfile.
     */
    public  static boolean copyPfile(String sourcePath, String targetPath, String duringUpgradePfile, UpgradeConfig uc, UpgLogger logger) throws AutoUpgException {

        Language lang = Language.getInstance();
        String pFileName = targetPath  + Constants.FILE_SEP +  getPfileName(uc);
        File fileTarget = new File(pFileName);

        boolean pfileExists = false;

        logger.info(lang.entxt("START"));

        logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", pFileName));


        if (!fileTarget.exists()) {
                logger.info(lang.entxt("DISPATCHER_OS_NOT_FOUND_PFILE"));
            Path source = Paths.get(sourcePath + Constants.FILE_SEP + duringUpgradePfile);
            Path target = Paths.get(fileTarget.toURI());
            try {
                logger.info(lang.entxt("BEGIN") + lang.entxt("DISPATCHER_OS_COPY_PFILE",source.toString(), target.toString() ));
                // Without copy options, Files.copy fails if the target exists, so a file that
                // appears after the exists() check raises an IOException here.
                Files.copy(source, target);
                logger.info(lang.entxt("END") + lang.entxt("DISPATCHER_OS_COPY_PFILE",source.toString(), target.toString() ));
                pfileExists = true;
            } catch (IOException e) {
                String errorMsg = lang.entxt("DISPATCHER_OS_PFILE_ERROR",e.getMessage());
                throw (UPG1600) new UPG1600(e,e.getMessage()).setStatusErrorMsg(errorMsg);
            }

        } else {
            logger.info(lang.entxt("DISPATCHER_OS_FOUND_PFILE"));
            pfileExists = true;
        }

        logger.info(lang.entxt("STOP"));

        return pfileExists;
    }

    private static String getPfileName(UpgradeConfig uc) {
        return "init" + uc.getSID() + ".ora" ;
    }

    /**
     * Errors are logged at info level and never thrown, so this cleanup does not fail the caller;
     * a missing file is simply skipped.
     */
    public static void removePfileAfterDbUpgrade(String path, UpgradeConfig uc, UpgLogger logger) {
        Language lang = Language.getInstance();
        String fileName = path + Constants.FILE_SEP + getPfileName(uc);
        File file = new File(fileName);
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("DISPATCHER_OS_NAME_PFILE", fileName));
        try {
            if (file.exists()) {
                logger.info(lang.entxt("BEGIN")+ lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName) );
                file.delete();
                logger.info(lang.entxt("END")+ lang.entxt("DISPATCHER_OS_DELETED_PFILE", fileName) );
            }
        }catch(Exception e) {
            logger.info(lang.entxt("DISPATCHER_OS_DELETE_PFILE", fileName) , e);
        }
       logger.info(lang.entxt("END"));
    }

}
