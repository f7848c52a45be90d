/*
 * Creates a new Oracle home for one upgrade job by running the AutoUpgrade jar in patch mode as a
 * separate Java process. runAutoPatch first has createConfigFile write a config file from the
 * job's UpgradeConfig, then builds one base command line. It launches that line in DOWNLOAD mode
 * when the config asks for a download, and then in CREATE_HOME mode. Both runs write to the same
 * log file, and a failed run ends the method with UPG1008 naming that file, while the inherited
 * progress object and the dedicated logger record each step.
 */
package oracle.upgrade.autoupgrade.createoraclehome;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.errors.UPG1008;
import oracle.upgrade.autoupgrade.utils.errors.UPG1902;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class CreateOracleHomeActions extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgLogger createOracleHomeLogger;
    private final UpgradeConfig uc;
    private boolean stop = false;

    /**
     * Builds a job-specific logger that writes to createoraclehome_<sid>.log, lower-cased, in the
     * create-home directory; for SID ORCL the file is createoraclehome_orcl.log. It shares the
     * local and incident loggers of the given logger and copies its debug setting.
     */
    public CreateOracleHomeActions(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        String logFileName = "createoraclehome_" + uc.getSID() + ".log";
        this.createOracleHomeLogger = new UpgLoggerBuilder(uc.path(UpgradeDirectory.CREATEORACLEHOME_DIR.name())).newAppender(logFileName.toLowerCase()).shareLocalLoggers(logger).shareIncidentLoggers(logger).debug(logger.isDebug()).create();
    }
    
    @Override
    public void stopNow() {
        this.stop = true;
    }
    
    public void runAutoPatch() throws CommonException {
        createOracleHomeLogger.info(lang.entxt("COHA_EXECUTING_CREATEORACLEHOME"));
        progress.updateProgressPercentage(1);
        Path outputDest = uc.getPath(UpgradeDirectory.CREATEORACLEHOME_DIR).resolve("autopatch-jar.log");
        Path sourceHome = Paths.get(uc.getSourceHome());
        // The child process runs on the JDK shipped inside the source home, at jdk/bin/java under
        // it.
        Path javaExecutable = sourceHome.resolve(Paths.get("jdk", "bin", "java"));
        // The jar this class is running from is used when one is found; otherwise the copy under
        // rdbms/admin in the source home is used.
        Path autoUpgradeJar = Utilities.runningInsideAU(this.getClass()).orElse(sourceHome.resolve(Paths.get("rdbms", "admin", "autoupgrade.jar")));
        Path configFile = createConfigFile();
        progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("COHA_CONFIG_FILE_CREATION",configFile.toString()), configFile.toString());
        progress.updateProgressPercentage(20);
        List<String> commandLine = new ArrayList<>();
        commandLine.add(javaExecutable.toString());
        commandLine.add("-jar");
        commandLine.add(autoUpgradeJar.toString());
        commandLine.add("-patch");
        commandLine.add("-config");
        commandLine.add(configFile.toString());
        commandLine.add("-mode");
        // The shared prefix ends with -mode, so each copy appends its mode name right after it and
        // then -noconsole, giving two command lines that differ only in the mode.
        List<String> commandLineDownload = new ArrayList<>(commandLine);
        commandLineDownload.add(DeployMode.DOWNLOAD.name());
        commandLineDownload.add("-noconsole");        
        List<String> commandLineCOH = new ArrayList<>(commandLine);
        commandLineCOH.add(DeployMode.CREATE_HOME.name());
        commandLineCOH.add("-noconsole");        
        createOracleHomeLogger.info(lang.entxt("COHA_COMMANDLINE", commandLine.toString()));
        progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("COHA_COMMANDLINE_CREATION"), commandLine.toString());
        progress.updateProgressPercentage(30);
        Utilities.backupFile(outputDest, createOracleHomeLogger);
        progress.updateProgressPercentage(40);
        progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("COHA_BACKUP"), "");
        // Progress is written to its JSON file here, before either child process starts, so the
        // file holds the 40 percent state while they run.
        progress.writeProgressJsonFile();
        ExecuteProcess process = new ExecuteProcess(ExecutionEnv.getSourceEnv(uc), createOracleHomeLogger);
        // The download run comes first, and its failure throws before any home is created; when
        // download is off, the percentage goes from 40 straight to 100.
        if (uc.isDownload()){
            ExecuteProcess.ProcessResult result = process.doCmds(commandLineDownload, null, outputDest.toString(), Collections.emptyList());
            if (!result.wasSuccessful()) {
                throw new UPG1008(outputDest.toString());
            }
            progress.updateProgressPercentage(70);
            progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("DOWNLOAD"), "");
        }
        // The create-home run uses the same process object and output log as the download run.
        ExecuteProcess.ProcessResult result = process.doCmds(commandLineCOH, null, outputDest.toString(), Collections.emptyList());
        if (!result.wasSuccessful()) {
            throw new UPG1008(outputDest.toString());
        }
        progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("COHA_COMMAND_LINE_EXECUTION"), ""); 
        progress.updateProgressPercentage(100);
        progress.updateProgressStatusSuccess();
    }
    
    /**
     * Returns the config path, writing the file fresh from the current upgrade config each time.
     */
    private Path createConfigFile() throws CommonException {
        // The config file and the global log directory it names both live in an autopatchlog
        // folder under the create-home directory, created with any missing parents; an IOException
        // becomes UPG1902 naming the folder.
        Path patchDir = uc.getPath(UpgradeDirectory.CREATEORACLEHOME_DIR).resolve("autopatchlog");
        if (Files.notExists(patchDir)) {
            try {
                Files.createDirectories(patchDir);
            }
            catch (IOException ioe) {
                throw new UPG1902(patchDir.toString());
            }
        }
        Path configFile = patchDir.resolve("autopatch.cfg");
        // An existing autopatch.cfg is overwritten, so the current upgrade config is always
        // written.
        List<String> content = new ArrayList<>();
        content.add(String.format("global.global_log_dir=%s", patchDir.toString()));
        // The keystore entry is written only when a keystore directory is set; otherwise the key
        // is left out of the file.
        if (KeyStore.getInstance().getKeyStoreDir().isPresent()) {
           content.add(String.format("global.keystore=%s", KeyStore.getInstance().getKeyStoreDir().get()));
        }
        
        // Each job entry is keyed by the utility prefix from the boot options, or N/A when no
        // utility is set; with prefix p and SID ORCL the line reads p.sid=ORCL.
        String prefix = BootSettings.getOptions().getUtility().map(Utility::getPrefix).orElse("N/A");
        String targetVersion = Utilities.convert_version_to_n_dots(uc.getTargetVersion(), 0);
        // The patch utility installs the new home with the inventory and groups of the source home.
        content.add(String.format("%s.sid=%s",prefix, uc.getSID()));
        content.add(String.format("%s.source_home=%s",prefix, uc.getSourceHome()));
        content.add(String.format("%s.target_home=%s",prefix, uc.getTargetHome()));
        content.add(String.format("%s.target_version=%s",prefix, targetVersion));
        content.add(String.format("%s.folder=%s",prefix, uc.getFolder()));
        content.add(String.format("%s.download=%s",prefix, uc.isDownload() ? "YES" : "NO"));
        content.add(String.format("%s.patch=%s",prefix, uc.getPatch()));
        content.add(String.format("%s.home_settings.oracle_base=%s",prefix, uc.getTargetBase()));
        content.add(String.format("%s.home_settings.edition=%s",prefix, uc.getTargetEdition()));        
        // The full entry list is logged before it is written, so the log shows what went into
        // autopatch.cfg.
        createOracleHomeLogger.info(content.toString());
        Utilities.writeAryToFile(content, configFile.toString());
        return configFile;
    }

}
