package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class PasswordFile implements PostUpgradeStep {

    private final Path sourcePwdFile;
    private final Path targetPwdFile;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private PostActions.PostStatus passwordStatus = PostActions.PostStatus.PENDING;
    private IOException passwordException;

    public PasswordFile(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        String oracleSid = upgcfg.getSID();
        String sourceHome = upgcfg.getSourceHome();
        String targetHome = upgcfg.getTargetHome();
        if (!Constants.IS_WINDOWS) {
            // The file names follow the SID, for example SID ORCL gives dbs/orapwORCL on Unix and
            // database/PWDORCL.ora on Windows.
            sourcePwdFile = Paths.get(sourceHome, "dbs", "orapw" + oracleSid);
            targetPwdFile = Paths.get(targetHome, "dbs", "orapw" + oracleSid);
        } else {
            sourcePwdFile = Paths.get(sourceHome, "database", "PWD" + oracleSid + ".ora");
            targetPwdFile = Paths.get(targetHome, "database", "PWD" + oracleSid + ".ora");
        }
    }

    private void copyPasswordFile() throws AutoUpgException {
        logger.info(AppContext.lang.entxt("START"));
        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("PASSWORD_FILE_COPY"));
        try {
            // An existing target file is never overwritten. The step logs it and still ends as
            // SUCCESS.
            if (Files.exists(targetPwdFile)) {
                logger.info(AppContext.lang.entxt("FILE_EXISTS", targetPwdFile), AppContext.lang.txt("FILE_EXISTS", targetPwdFile));
            } else if (Files.exists(sourcePwdFile)) {
                logger.info(AppContext.lang.entxt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile), AppContext.lang.txt("PASSWORD_FILE_COPY_DETAIL", sourcePwdFile, targetPwdFile));
                // COPY_ATTRIBUTES keeps the source file's timestamps and, where the platform
                // supports it, its permissions. Without REPLACE_EXISTING the copy throws if the
                // target shows up in the meantime.
                Files.copy(sourcePwdFile, targetPwdFile, StandardCopyOption.COPY_ATTRIBUTES);
                logger.info(AppContext.lang.entxt("PASSWORD_FILE_DOPYSUCCEED"), AppContext.lang.txt("PASSWORD_FILE_DOPYSUCCEED"));
            } else {
                // A missing source password file is not an error, so the step still reaches
                // SUCCESS.
                logger.info(AppContext.lang.entxt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile), AppContext.lang.txt("PASSWORD_FILE_NOT_FOUND", sourcePwdFile));
            }
        } catch (IOException e) {
            logger.info(AppContext.lang.entxt("PASSWORD_FILE_COPY_FAIL"), AppContext.lang.txt("PASSWORD_FILE_COPY_FAIL"));
            String msgeng = AppContext.lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            String msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR") ;
            logger.error(msgeng, e, msgloc);
            passwordStatus = PostActions.PostStatus.FAILURE;
            passwordException = e;
            throw new AutoUpgException(Constants.ERROR1511);
        } finally {
            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("PASSWORD_FILE_COPY"));
            logger.info(AppContext.lang.entxt("STOP"));
        }
        passwordStatus = PostActions.PostStatus.SUCCESS;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        copyPasswordFile();
    }

    @Override
    public String getMessage() {
        return AppContext.lang.txt("PASSWORD_FILE_MSG");
    }

    @Override
    public String getDetails() {
        String exceptionDetails = passwordStatus == PostActions.PostStatus.FAILURE ? passwordException.toString() : AppContext.lang.txt("NONE");
        return AppContext.lang.txt("PASSWORD_FILE_DETAILS", upgcfg.getDbName(), targetPwdFile.toString(), AppContext.lang.txt(passwordStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        String exceptionDetails = passwordStatus == PostActions.PostStatus.FAILURE ? passwordException.toString() : AppContext.lang.entxt("NONE");
        return AppContext.lang.entxt("PASSWORD_FILE_DETAILS", upgcfg.getDbName(), targetPwdFile.toString(), AppContext.lang.entxt(passwordStatus.name()), exceptionDetails);
    }
}
