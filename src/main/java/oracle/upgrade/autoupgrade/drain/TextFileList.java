/*
 * Drain step that runs ctx/admin/ctx_oh_files.sql from the source home and saves its output lines
 * to a file in the job's temp directory. It runs only when the CONTEXT component is loaded in the
 * source database and that script exists. Each missing condition ends the step early without
 * error. A failure while running the script or writing the file is wrapped in UPG1519.
 */
package oracle.upgrade.autoupgrade.drain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1519;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class TextFileList extends BackBone implements DrainStep{
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private final oracle.commonx.lang.Language lang = Language.getInstance();
    private String errorMessage;

    TextFileList(UpgradeConfig upgcfg, UpgLogger drainLogger, int jobId) {
        super(jobId);
        this.upgcfg = upgcfg;
        this.logger = drainLogger;
    }

    @Override
    public void executeStep() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        //Check if CONTEXT component is installed
        ExecuteSql sql = ExecuteSql.execFromSource(logger, upgcfg);
        String context_loaded_q = "SELECT nvl(dbms_registry.is_loaded('CONTEXT'), 0) from sys.dual;";
        String context_loaded = sql.simpleQueryNoError(context_loaded_q);
        // A null query result is treated as not loaded; nvl maps a null registry result to 0, so
        // only the exact text 1 counts as loaded.
        boolean isContextLoaded = (context_loaded != null && context_loaded.equals("1"));

        if (!isContextLoaded) {
            logger.info(lang.entxt("TEXTF_M3"));
            return; //run nothing.
        }
        logger.info(lang.entxt("BEGIN") + lang.entxt("TEXTFILES_LIST"));

        //The script is only run when it exists in the source home.
        String file = upgcfg.getSourceHome() + "/ctx/admin/ctx_oh_files.sql";
        if (!Files.exists(Paths.get(file))) {
            logger.info(lang.entxt("TEXTF_M5", file));
            return; //run nothing.
        }

        try {
            String sqlCode = "@" + upgcfg.getSourceHome() + "/ctx/admin/ctx_oh_files.sql";
            // The @ prefix is the SQL*Plus form for running a script file; the returned lines are
            // the script's output.
            List<String> textFileList = sql.quickSQL(sqlCode);
            logger.info(lang.entxt("TEXTF_M4", textFileList.isEmpty(), textFileList.size()));
            // A file is written only for two or more lines, so a single output line writes
            // nothing; the file is named ctx_move_text_file_list_ plus the SID, and an existing
            // file is overwritten.
            if (!textFileList.isEmpty() && textFileList.size() > 1) {
                Path textFileListFile = Paths.get(upgcfg.path(UpgradeDirectory.TEMP_DIR.name()),
                    "ctx_move_text_file_list_" + upgcfg.getSID());
                logger.info(lang.entxt("TEXTFILE_CREATION_DETAIL", textFileListFile), lang.txt("TEXTFILE_CREATION_DETAIL", textFileListFile));
                Files.write(textFileListFile, textFileList);
            }
        } catch (Exception e) {
            // Any exception, not only an I/O error, lands here and is rethrown as UPG1519 with the
            // creation-failure status text.
            errorMessage = lang.txt("IOEXCEPTION_ERROR");
            throw (UPG1519) new UPG1519(e).setStatusErrorMsg(lang.txt("TEXTFILE_CREATION_FAIL"));
        }
        logger.info(lang.entxt("END") + lang.entxt("TEXTFILES_LIST"));
        logger.info(lang.entxt("STOP"));
    }

    @Override
    public String getMessage() {
        return lang.txt("TEXTFILE_CREATION_MSG");
    }

    @Override
    public Optional<String> getErrorMessage() {
        return Optional.ofNullable(errorMessage);
    }
}
