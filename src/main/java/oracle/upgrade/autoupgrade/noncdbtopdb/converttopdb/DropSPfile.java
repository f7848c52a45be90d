/*
 * Deletes the instance's server parameter file from the target Oracle base config directory as one
 * step of the non-CDB-to-PDB conversion. The path is logged first, and the file is removed only
 * when it exists, so a missing file ends the step without error. Any IOException is wrapped in
 * IO102, reported through ProgressManager, then rethrown.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.commons.context.Constants;
import oracle.commons.utils.errors.IO102;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;

public class DropSPfile extends AbstractNonCDBToPDB {

	/**
	 * Windows keeps parameter files in "database", other platforms in "dbs".
	 */
	private final String dbs = Constants.IS_WINDOWS ? "database" : "dbs";

	public DropSPfile (NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
	}

	@Override
	public void action () throws IO102 {
		upgLogger.info(lang.entxt("START"));
		dropSPfile();
		upgLogger.info(lang.entxt("STOP"));
	}

	private void dropSPfile() throws IO102 {
		upgLogger.info(lang.entxt("START"));
		try {
			// Instance DB1 gives <targetOracleBaseConfig>/dbs/spfileDB1.ora outside Windows.
			String pfileName = "spfile" + upgcfg.getInstanceName() + ".ora";
			Path spfile = Paths.get(upgcfg.getTargetOracleBaseConfig(), dbs, pfileName);

			upgLogger.info(
					lang.entxt(
							"CFS_M15",
							UpgradeSettings.getInstance().getHostname(),
							spfile.toString()));

			if (Files.exists(spfile)) {
				upgLogger.info(
						lang.entxt(
								"CFS_M14",
								UpgradeSettings.getInstance().getHostname(),
								spfile.toString()));
				Files.delete(spfile);
			}
		} catch(IOException e) {
			IO102 ex = new IO102(e);
			ProgressManager.processAuException(this, upgLogger, AutoUpgException.convertToUpgrade(ex), ex.getMessage());
			throw ex;
		}
		// This line runs only when no exception was thrown.
		upgLogger.info(lang.entxt("STOP"));
	}
}
