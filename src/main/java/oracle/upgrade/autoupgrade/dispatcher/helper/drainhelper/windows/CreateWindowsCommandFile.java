/*
 * Writes one command line into a .cmd file in the configured temp directory and returns that
 * file's path; action itself does nothing. An existing file with the same name is deleted first.
 * If the delete or the write fails, English and localized messages are logged and null is
 * returned, so callers must check for null.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class CreateWindowsCommandFile extends WindowsWork {
    private final Language lang = Language.getInstance();

    public CreateWindowsCommandFile(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDb) {
        super(dispatcherHelper, selectDb);
    }

    @Override
    public void action() {
    }

    public String createWindowsCmdFile(String command, String type) {
        UpgradeConfig uc = dispatcherHelper.getUc();
        // File name is the type prefix followed by the lower-case SID, e.g. type "start" with SID
        // "ORCL" gives startorcl.cmd in TEMP_DIR.
        String fileName = uc.path(UpgradeDirectory.TEMP_DIR.name()) + Constants.FILE_SEP + type + uc.getSID().toLowerCase() + ".cmd";
        File file = new File(fileName);
        String msgeng = "";
        String msgloc = "";
        if (file.exists() && file.isFile()) {
            if (!file.delete()) {
                msgeng = lang.entxt("ERROR_DELETING_FILE", fileName, lang.entxt("CONTINUE"));
                msgloc = lang.txt("ERROR_DELETING_FILE", fileName, lang.txt("CONTINUE"));
                logger.error(msgeng, msgloc);
                return null;
            }
        }
        // Try-with-resources closes both writers; PrintWriter does not throw IOException on
        // println, so the catch handles failures to open the FileWriter.
        try (FileWriter writer = new FileWriter(file);
             PrintWriter output = new PrintWriter(writer);
        ) {
            output.println(command);
            return fileName;
        } catch (IOException e) {
            msgeng = lang.entxt("ERROR_WRITING_FILE", fileName, lang.entxt("CONTINUE"));
            msgloc = lang.txt("ERROR_WRITING_FILE", fileName, lang.txt("CONTINUE"));
            logger.error(msgeng, e, msgloc);
            return null;
        }
    }
}
