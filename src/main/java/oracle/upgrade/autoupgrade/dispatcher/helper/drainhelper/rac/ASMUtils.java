/*
 * Lists a directory by running the asmcmd tool from the target home with "-p ls -l" and returns
 * its raw output split into lines. The process runs in the target environment with warnings not
 * turned into errors, and the result's success flag is never checked, so any failure text comes
 * back as ordinary lines.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ASMUtils {
    public static List<String> listFilesInASM(String directoryToList, UpgradeConfig uc, UpgLogger logger) {
        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));
        String asmCmdExec = uc.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "asmcmd";
        List<String> commands = Arrays.asList(asmCmdExec, "-p", "ls", "-l", directoryToList);
        logger.info(lang.entxt("RAC_COMMAND", commands));
        ExecutionEnv executionEnv = ExecutionEnv.getTargetEnv(uc);
        ExecuteProcess exProc = new ExecuteProcess(ExecutionEnv.getEnv(uc, executionEnv.getSelectDB()), logger);
        boolean suppressWarningOnErrors = true;
        ExecuteProcess.ProcessResult pResult = exProc.doCmds(commands, null, null, suppressWarningOnErrors);
        String rawOutput = pResult.getRawOutput();
        logger.info(rawOutput);
        logger.info(lang.entxt("END"));
        // Copied into a new ArrayList because Arrays.asList is fixed-size, so callers can add or
        // remove lines.
        return new ArrayList<>(Arrays.asList(rawOutput.split(Constants.NEW_LINE)));
    }
}
