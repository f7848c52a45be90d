/*
 * Prints a single line before the run that counts the non-CDBs, CDB roots and PDBs held by the job
 * reporter, worded for analyze mode or for the other deploy modes.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import oracle.commons.config.CommonSettings;
import oracle.commonx.io.StdUtil;
import oracle.commonx.jobManager.JobsReporter;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;

public class SummaryUtils {

	private static final Language lang = Language.getInstance();

	private SummaryUtils() {
	}

	public static void printSummaryPreExecution(final CommonSettings<?,?,?> settings, final JobsReporter<?,?,?> reporter) {
		// Nothing is printed in modes that need no database.
		if(!settings.getDepMode().databaseRequired()) return;
		
		int totalNonCDBs = reporter.totalNonCDBDatabases(); 
		int totalRoots = reporter.totalRootDatabases();
		int totalPDBs = reporter.totalPDBs();
		
		String processTerm;
		if (settings.getDepMode() == DeployMode.ANALYZE) {
			processTerm = lang.txt("SU_MX_M3");
		} else {
			processTerm = lang.txt("SU_MX_M4");
		}

		// Only non-CDBs uses SU_MX_M1; only PDBs uses M6 without roots or M2 with them; every
		// other mix, including all zero, uses M5. E.g. 0 non-CDBs, 1 root and 3 PDBs prints M2.
		if (totalNonCDBs > 0 && totalPDBs == 0) {
			StdUtil.println(lang.txt("SU_MX_M1", totalNonCDBs, processTerm));
		} else if (totalNonCDBs == 0 && totalPDBs > 0) {
			if (totalRoots == 0) {
				StdUtil.println(lang.txt("SU_MX_M6", totalPDBs, processTerm));
			} else {
				StdUtil.println(lang.txt("SU_MX_M2", totalRoots, totalPDBs, processTerm));
			}
		} else {
			StdUtil.println(lang.txt("SU_MX_M5", totalRoots, totalPDBs, totalNonCDBs, processTerm));
		}
	}
}
