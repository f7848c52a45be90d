package oracle.upgrade.autoupgrade.postupgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class Oratab implements PostUpgradeStep {

    private final Path oratabFile;
    private final String oracleSid;
    private final String sourceHome;
    private final String targetHome;
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private PostActions.PostStatus oratabStatus = PostActions.PostStatus.PENDING;
    private Exception oratabException;

    /**
     * Creates an Oratab Instance from the UpgradeConfig origin, to be then
     * called in order to update the Oratab entry. Default Oratab location
     * is used to retrieve the Oratab file.
     * oracleSid will be matched against the Oratab entry to be updated
     * @param upgcfg UpgradeConfig
     * @param logger
     */
    public Oratab(UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.oratabFile = getOratabPath();
        this.oracleSid = upgcfg.getSID();
        this.sourceHome = upgcfg.getSourceHome();
        this.targetHome = upgcfg.getTargetHome();
    }

    /**
     * If a different Oratab path is provided
     * the entry for oracleSid will be matched against the Oratab entry to be updated
     * located in the provided path
     * @param oratabFile
     * @param upgcfg
     * @param logger
     */
    public Oratab(Path oratabFile, UpgradeConfig upgcfg, UpgLogger logger) {
        this.upgcfg = upgcfg;
        this.logger = logger;
        this.oratabFile = oratabFile;
        this.oracleSid = upgcfg.getSID();
        this.sourceHome = upgcfg.getSourceHome();
        this.targetHome = upgcfg.getTargetHome();
    }

    private void updateOraTab() throws AutoUpgException {

        logger.info(AppContext.lang.entxt("START"));
        logger.info(AppContext.lang.entxt("BEGIN") + AppContext.lang.entxt("ORATAB_UPDATE", oratabFile));
        // Readability and writability are checked up front so that each problem maps to its own
        // error code (1501, 1502) before anything is read.
        if (!Files.isReadable(oratabFile)) {
            logger.error(AppContext.lang.entxt("FILE_NOT_READABLE", oratabFile), AppContext.lang.txt("FILE_NOT_READABLE", oratabFile));
            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(AppContext.lang.entxt("STOP"));
            oratabStatus = PostActions.PostStatus.FAILURE;
            oratabException = new IOException(AppContext.lang.txt("ORATAB_NOT_READABLE"));
            throw new AutoUpgException(Constants.ERROR1501);
        } else if (!Files.isWritable(oratabFile)) {
            logger.error(AppContext.lang.entxt("FILE_NOT_WRITABLE", oratabFile), AppContext.lang.txt("FILE_NOT_WRITABLE", oratabFile));
            logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("ORATAB_UPDATE", oratabFile));
            logger.info(AppContext.lang.entxt("STOP"));
            oratabStatus = PostActions.PostStatus.FAILURE;
            oratabException = new IOException(AppContext.lang.txt("ORATAB_NOT_WRITABLE"));
            throw new AutoUpgException(Constants.ERROR1502);
        } else {
            //Safety measure for I/O errors: if other threads running same post steps, avoid writing to the Oratab all at once
            synchronized (Oratab.class) {
                try {
                    List<String> lines = Files.readAllLines(oratabFile, StandardCharsets.UTF_8);
                    // The pattern only ties the SID and the source home to a y/n flag, which may be
                    // followed by whitespace or a trailing comment. Both values are quoted, so dots
                    // or other regex characters in a path are literal.
                    Pattern pattern = Pattern.compile("^\\s*" + Pattern.quote(oracleSid) + ":" + Pattern.quote(sourceHome) + ":[yn]\\s*(#.*)?", Pattern.CASE_INSENSITIVE);
                    boolean matchFound = false;
                    for (int i = 0; i < lines.size(); i++) {
                        String line = lines.get(i);
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.matches()) {
                            // This replaces every occurrence of the source home text in the line,
                            // not just the home field, so a SID containing that text would change
                            // too.
                            lines.set(i, line.replace(sourceHome, targetHome));
                            // The file is written and the loop stops at the first matching entry,
                            // so any later duplicate for the same SID keeps the source home.
                            Utilities.writeAryToFile(lines, oratabFile.toString());
                            matchFound = true;
                            break;
                        }
                    }
                    if (matchFound){
                        logger.info(AppContext.lang.entxt("ORATAB_UPDATE_SUCCEED", oratabFile),
                                AppContext.lang.txt("ORATAB_UPDATE_SUCCEED", oratabFile));
                    } else {
                        logger.info(AppContext.lang.entxt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oratabFile),
                                AppContext.lang.txt("ORATAB_UPDATE_NO_ENTRY", oracleSid, oratabFile));
                    }
                } catch (IOException | UpgException e) {
                    logger.info(AppContext.lang.entxt("ORATAB_UPDATE_FAIL", oratabFile), AppContext.lang.txt("ORATAB_UPDATE_FAIL", oratabFile));
                    logger.error(AppContext.lang.entxt("IOEXCEPTION_ERROR") + e.getMessage(), e, AppContext.lang.txt("IOEXCEPTION_ERROR"));
                    logger.info(AppContext.lang.entxt("END") + AppContext.lang.entxt("ORATAB_UPDATE", oratabFile));
                    logger.info(AppContext.lang.entxt("STOP"));
                    oratabStatus = PostActions.PostStatus.FAILURE;
                    oratabException = e;
                    // The error code is picked from the exception. An IOException (by type)
                    // maps to 1503 and an UpgException to 1504.
                    if(e instanceof IOException){
                        throw new AutoUpgException(Constants.ERROR1503);
                    } else if(e.toString().contains("UpgException")){
                        throw new AutoUpgException(Constants.ERROR1504);
                    }
                }
            }
        }
        // This is reached when a match was written and also when no entry was found, so a missing
        // SID counts as success.
        oratabStatus = PostActions.PostStatus.SUCCESS;
    }


    /**
     * Solaris keeps oratab under /var/opt/oracle and other Unix systems under /etc. Windows has no
     * oratab, so null tells executeStep to skip the update.
     */
    private Path getOratabPath() {
        if (!Constants.IS_WINDOWS) {
            return Constants.IS_SOLARIS ? Paths.get("/var", "opt", "oracle", "oratab") : Paths.get("/etc", "oratab");
        } else {
            return null;
        }
    }


    @Override
    public void executeStep() throws AutoUpgException {
        // A null path only happens on Windows with the default constructor. The step is then
        // marked SUCCESS without touching any file.
        if (oratabFile != null) {
            updateOraTab();
        }else {
            oratabStatus = PostActions.PostStatus.SUCCESS;
        }
    }

    @Override
    public String getMessage() {
        return AppContext.lang.txt("ORATAB_MSG");
    }

    @Override
    public String getDetails() {
        // On FAILURE the exception is always set, because every path that sets FAILURE also sets
        // oratabException first.
        String exceptionDetails = oratabStatus == PostActions.PostStatus.FAILURE ? oratabException.toString() : AppContext.lang.txt("NONE");
        return AppContext.lang.txt("ORATAB_DETAILS", upgcfg.getDbName(), oratabFile != null ? oratabFile.toString() : "", AppContext.lang.txt(oratabStatus.name()), exceptionDetails);
    }

    @Override
    public String getENDetails() {
        String exceptionDetails = oratabStatus == PostActions.PostStatus.FAILURE ? oratabException.toString() : AppContext.lang.entxt("NONE");
        return AppContext.lang.entxt("ORATAB_DETAILS", upgcfg.getDbName(), oratabFile != null ? oratabFile.toString() : "", AppContext.lang.entxt(oratabStatus.name()), exceptionDetails);
    }
}
