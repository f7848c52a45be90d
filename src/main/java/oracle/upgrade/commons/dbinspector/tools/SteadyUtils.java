package oracle.upgrade.commons.dbinspector.tools;

import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;

/**
 * Helpers shared by the tasks that load the steady data.
 */
final class SteadyUtils {

    private SteadyUtils() {
    }

    /**
     * The bundle signals a missing key only by throwing, so the exception is the false answer.
     */
    static boolean containsKey(String key, ResourceBundle params) {
        try {
            params.getObject(key);
            return true;
        } catch (MissingResourceException e) {
            return false;
        }
    }

    /**
     * Strips brackets and splits on |, so "[a|b]" gives [a, b].
     */
    static List<String> cleanValues(String rawString) {
        // Every bracket is removed, not only the outer pair. split drops trailing empty parts, and
        // the list cannot grow or shrink.
        return Arrays.asList(rawString.replaceAll("[\\[\\]]", "").split("\\|"));
    }

    /**
     * The number of PDBs upgraded at once: the PDB count, at most half the local cores (at least 1);
     * 0 for a non-CDB.
     */
    static int num_pdbs_upg_in_parallel(CommonConfig config, UpgLogger logger) {
        if (!config.isCdb()) {
            return 0;
        }
        int db_n_pdbs = config.getPdbList().size();
        // With 8 cores, 10 PDBs give 4 and 3 PDBs give 3. With 1 core the cap is 0, so the result
        // is 1 even for 0 PDBs.
        int pdbs_para = db_n_pdbs >= Constants.CPU_CORES / 2 ? Math.max(Constants.CPU_CORES / 2, 1) : db_n_pdbs;
        logger.debug("PDBs upgraded in parallel: " + pdbs_para);
        return pdbs_para;
    }
}
