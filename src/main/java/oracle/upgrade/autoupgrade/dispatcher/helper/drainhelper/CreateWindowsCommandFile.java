package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.commonx.processes.ExecutionEnv;

/**
 * Create a Windows command file
 */
public class CreateWindowsCommandFile extends WindowsWork {

    private final DispatcherHelper dispatcherHelper;

    public CreateWindowsCommandFile(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
    }

    @Override
    public void action() {

    }

    /**
     * Write a command into a .cmd file in the temp directory
     *
     * @param command - command to add to command file
     * @param type    - prefix of the command file name
     * @return - command file name, or null if the file could not be written
     */
    public String createWindowsCmdFile(String command, String type) {
        UpgradeConfig uc = dispatcherHelper.getUc();
        String fileName = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + type + uc.getDbName().toLowerCase() + ".cmd";
        File file = new File(fileName);
        String msgeng = "";
        String msgloc = "";
        // An old file is removed first; if it cannot be deleted the method returns null and
        // callers fall back to running sc directly.
        if (file.exists() && file.isFile()) {
            if (!file.delete()) {
                msgeng = AppContext.lang.entxt("ERROR_DELETING_FILE", fileName, AppContext.lang.entxt("CONTINUE"));
                msgloc = AppContext.lang.txt("ERROR_DELETING_FILE", fileName, AppContext.lang.txt("CONTINUE"));
                dispatcherHelper.getLogger().error(msgeng, msgloc);
                return null;
            }
        }
        // Writes the command as one line; the writers close when the block ends, even on error.
        try (FileWriter writer = new FileWriter(file); PrintWriter output = new PrintWriter(writer)) {
            output.println(command);
        } catch (IOException e) {
            msgeng = AppContext.lang.entxt("ERROR_WRITING_FILE", fileName, AppContext.lang.entxt("CONTINUE"));
            msgloc = AppContext.lang.txt("ERROR_WRITING_FILE", fileName, AppContext.lang.txt("CONTINUE"));
            dispatcherHelper.getLogger().error(msgeng, e, msgloc);
            return null;
        }
        return fileName;
    }


}
