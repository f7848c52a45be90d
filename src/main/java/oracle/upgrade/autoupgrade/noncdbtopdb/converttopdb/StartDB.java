package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.nio.file.Paths;

import oracle.commonx.io.pfile.PFileScope;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3006;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Class {@code StartDB} starts the source database.
 * The source DB is started using the during upgrade PFILE
 * located in the temporary directory.
 */
public class StartDB extends AbstractNonCDBToPDB {

	private final File duringUpgPFile;

	/**
	 * Constructor for {@code StartDB}.
	 * 
	 * @param nonCDBToPDBProperties
	 *            {@code NonCDBToPDBProperties} for all NonCDBToPDB commands.
	 */
	public StartDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
		String pfileName = PFileScope.DURING_UPGRADE.getFileName(upgcfg.getSID());
		duringUpgPFile = Paths.get(nonCDBToPDBProperties.getTempPath(), pfileName).toFile();
	}

	@Override
	public void action() throws AutoUpgException {

		updateMessageAndDetails(lang.txt("STARTDB_STARTING_MSG"),
				lang.txt("STARTDB_STARTING"));
		upgLogger.info(lang.entxt("STARTDB_STARTING"));

		Database db = getDatabase(false);
		DBStatus dbStatus = db.getDbStatus();
		// OPEN_MIGRATE counts as open, so a database already in upgrade mode is not restarted.
		if (dbStatus == DBStatus.OPEN || dbStatus == DBStatus.OPEN_MIGRATE) {
			upgLogger.info(lang.entxt("STARTDB_ALREADY_OPEN"));
		} else {
			// The root is opened with the during-upgrade PFILE from the temp path; a return of 1
			// means the start failed.
			int startStatus = db.dbOpenForUpgradeRootOnly(duringUpgPFile.getAbsolutePath());
			if (startStatus == 1) {
				UPG3006 upg3006 = new UPG3006();
				upg3006.setStatusErrorMsg(upg3006.getCustomCause(false));
				throw upg3006;
			}
		}

		updateMessage(lang.txt("STARTDB_END"));
		upgLogger.info(lang.entxt("STARTDB_END"));
	}
}
