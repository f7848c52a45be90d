/*
 * Copies the database password file from the source home into the target home, choosing the
 * per-platform file name from the SID. executeStep runs the copy, which leaves passwordStatus at
 * SUCCESS or FAILURE, and getDetails or getENDetails then report that status together with any
 * captured IOException. The details methods should be called after executeStep, since the
 * exception text is only read once the status is FAILURE.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PasswordFile implements PostUpgradeStep {

    /**
     * Derived from the source home and SID; for SID ORCL on a non-Windows host this is
     * <sourceHome>/dbs/orapwORCL.
     */
    private final Path sourcePwdFile;
    private final Path targetPwdFile;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    /**
     * Starts at PENDING and is moved to SUCCESS or FAILURE only by copyPasswordFile; the details
     * methods print it.
     */
    private PostActions.PostStatus passwordStatus = PostActions.PostStatus.PENDING;
    /**
     * Assigned in the same catch block that sets FAILURE, so the details methods can dereference
     * it whenever the status is FAILURE.
     */
    private IOException passwordException;

    public PasswordFile(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        String oracleSid = upgcfg.getSID();
        String sourceHome = upgcfg.getSourceHome();
        String targetHome = upgcfg.getTargetHome();
        if (!Constants.IS_WINDOWS) {
            sourcePwdFile = Paths.get(sourceHome, "dbs", "orapw" + oracleSid);
            targetPwdFile = Paths.get(targetHome, "dbs", "orapw" + oracleSid);
        } else {
            // On Windows the same SID ORCL gives <home>/database/PWDORCL.ora.
            sourcePwdFile = Paths.get(sourceHome, "database", "PWD" + oracleSid + ".ora");
            targetPwdFile = Paths.get(targetHome, "database", "PWD" + oracleSid + ".ora");
        }
    }

    private void copyPasswordFile() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("PASSWORD_FILE_COPY"));
        try {
            // An existing target file is never overwritten; the step logs it and still ends as
            // SUCCESS.
            if (Files.exists(targetPwdFile)) {
                logger.info(lang.entxt("FILE_EXISTS", targetPwdFile), lang.txt("FILE_EXISTS", targetPwdFile));
            } else if (Files.exists(sourcePwdFile)) {
                logger.info(lang.entxt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile), lang.txt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile));
                // COPY_ATTRIBUTES carries file attributes such as timestamps over where the file
                // system supports them; without REPLACE_EXISTING, a target created after the
                // exists check makes the copy throw instead of replacing it.
                Files.copy(sourcePwdFile, targetPwdFile, StandardCopyOption.COPY_ATTRIBUTES);
                logger.info(lang.entxt("PASSWORD_FILE_DOPYSUCCEED"), lang.txt("PASSWORD_FILE_DOPYSUCCEED"));
            } else {
                // A missing source file is only logged, and the step still counts as SUCCESS.
                logger.info(lang.entxt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile), lang.txt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile));
            }
        } catch (IOException e) {
            logger.info(lang.entxt("PASSWORD_FILE_COPY_FAIL"), lang.txt("PASSWORD_FILE_COPY_FAIL"));
            String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            String msgloc = lang.txt("IOEXCEPTION_ERROR") ;
            logger.error(msgeng, e, msgloc);
            // Status and exception are stored before the throw so a later details call reports the
            // failure.
            passwordStatus = PostActions.PostStatus.FAILURE;
            passwordException = e;
            throw new AutoUpgException(Constants.ERROR1511);
        } finally {
            // Runs on success, skip and failure alike, so every run logs the END and STOP lines.
            logger.info(lang.entxt("END") + lang.entxt("PASSWORD_FILE_COPY"));
            logger.info(lang.entxt("STOP"));
        }
        // Reached only when no exception was thrown, which covers the copy, target-exists and
        // source-missing branches.
        passwordStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        copyPasswordFile();
    }

    @Override
    public String getMessage() {
        return lang.txt("PASSWORD_FILE_MSG");
    }

    @Override
    public String getDetails() {
        String exceptionDetails = passwordStatus == PostActions.PostStatus.FAILURE ? passwordException.toString() : lang.txt("NONE");
        return lang.txt("PASSWORD_FILE_DETAILS", upgcfg.getDbName(), targetPwdFile.toString(), lang.txt(passwordStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        String exceptionDetails = passwordStatus == PostActions.PostStatus.FAILURE ? passwordException.toString() : lang.entxt("NONE");
        return lang.entxt("PASSWORD_FILE_DETAILS", upgcfg.getDbName(), targetPwdFile.toString(), lang.entxt(passwordStatus.name()), exceptionDetails);
    }
}
