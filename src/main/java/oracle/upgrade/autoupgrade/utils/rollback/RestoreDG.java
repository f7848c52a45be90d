/*
 * Undoes Data Guard changes on the source database, driven by marker files left in the job's temp
 * directory. If the deferred-logging file exists, each "alter system" line in it is replayed
 * through SQL and the file is then deleted. If the broker marker file exists, the broker is
 * re-enabled through dgmgrl, DG_BROKER_START may be set, and that file is deleted too. Any failure
 * is logged and thrown as an AutoUpgException wrapping GRP103. With neither file present, the
 * method only logs its start and end messages.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.utils.errors.GRP103;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RestoreDG extends BackBone implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private String msgeng = null;
    private String msgloc = null;

	public RestoreDG(int jobId, UpgradeConfig uc, UpgLogger logger) {
		super(jobId);
		this.uc = uc;
		this.logger = logger;
	}

	@Override
    public void runStep() throws AutoUpgException {

		logger.info(lang.entxt("RESTORE_DG", getJob().getJobId()),
				lang.txt("RESTORE_DG", getJob().getJobId()));

		ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
		ExecutionEnv env = sql.getEnv();
		ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

		// The file name carries the SID, for example defer_logging_list_ORCL for SID ORCL. A
		// missing or unreadable file skips this whole block.
		Path deferListFile = Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()), "defer_logging_list_" + uc.getSID());
		if (Files.exists(deferListFile) && Files.isReadable(deferListFile)) {
			try (BufferedReader reader = Files.newBufferedReader(deferListFile, StandardCharsets.UTF_8)) {

				String currentLine;
				while ((currentLine = reader.readLine()) != null) {
					// Only lines that start with "alter system" are run, and each runs with the
					// text " scope=both" taken out. Any other line is skipped.
					if (currentLine.startsWith("alter system")) {
						sql.quickSQL(currentLine.replace(" scope=both", ""));
					}
				}
				// Deletion happens only after every statement has run. A failing statement jumps
				// to the catch block, so the file stays on disk.
				Files.delete(deferListFile);
			} catch (IOException e) {
				String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + deferListFile + " " + e.getMessage();
				String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + deferListFile;
				logger.error(msgeng, e, msgloc);
				throw AutoUpgException.convertToUpgrade(new GRP103(e));
			} catch (SQLException e) {
                msgeng = lang.entxt("REST_PHASE_ENABLE_REDO_ERR");
                msgloc = lang.txt("REST_PHASE_ENABLE_REDO_ERR");
				logger.error(msgeng, msgloc);
				throw AutoUpgException.convertToUpgrade(new GRP103(e));
			}
		}
		Path disableDGBrokerFile = Paths.get(uc.path(UpgradeDirectory.TEMP_DIR.name()), "dg_broker_disable_" + uc.getSID());
		if (Files.exists(disableDGBrokerFile) && Files.isReadable(disableDGBrokerFile)) {
			// enable dg broker
			String oracleBin = env.getOracleHome() + Constants.FILE_SEP + "bin";
			String dgmgrl = oracleBin + Constants.FILE_SEP + "dgmgrl";
			// dgmgrl is started from the bin directory of the source environment's Oracle home,
			// with "/" as its argument. The commands below are passed to doCmds next to it.
			List<String> runCommands = Arrays.asList(dgmgrl, "/");
			List<String> commands;
			// The broker command depends on whether cmpVersions(V12101, source version) is zero or
			// more. If so, it is ENABLE CONFIGURATION; otherwise it is EDIT DATABASE with this
			// database name and SET STATE=TRANSPORT-ON.
			if (UpgradeUtilities.cmpVersions(Version.V12101, uc.getSourceVersion()) >= 0) {
				commands = Collections.singletonList("ENABLE CONFIGURATION");
			} else {
				commands = Collections.singletonList("EDIT DATABASE " + uc.getDbName() + " SET STATE=TRANSPORT-ON");
			}

			ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommands, commands, null, true);
			// The step fails if the process did not succeed or its output contains an ORA error.
			// In either case the marker file is left in place.
			if (!pResult.wasSuccessful() || pResult.hasOraError()) {
				String msgeng = lang.entxt("DG_BROKER_ENABLE_ERROR", pResult.getLoggedOutput());
				String msgloc = lang.txt("DG_BROKER_ENABLE_ERROR", pResult.getLoggedLocalOutput());
				logger.error(msgeng, msgloc);
				throw AutoUpgException.convertToUpgrade(new GRP103());
			}
			try {
				// The same version test decides whether DG_BROKER_START is set. The marker file is
				// deleted only after that statement succeeds.
				if (UpgradeUtilities.cmpVersions(Version.V12101, uc.getSourceVersion()) >= 0) {
					// set DG_BROKER_START parameter to true
					final String sqlQueryEnableDG = "ALTER SYSTEM SET DG_BROKER_START=TRUE scope=both;";
					sql.quickSQL("ALTER SYSTEM SET DG_BROKER_START=TRUE scope=both;");
				}
				Files.delete(disableDGBrokerFile);
			} catch (Exception e) {
				String msgeng = lang.entxt("DG_BROKER_ENABLE_ERROR",e.getMessage());
				String msgloc = lang.txt("DG_BROKER_ENABLE_ERROR",e.getMessage());
				logger.error(msgeng, msgloc);
				throw AutoUpgException.convertToUpgrade(new GRP103(e));
			}
		}

		logger.info(lang.entxt("RESTORE_DG_DONE", getJob().getJobId()),
				lang.txt("RESTORE_DG_DONE", getJob().getJobId()));
	}
}
