/*
 * Checks, before an upgrade or deploy, that the SYS user's default temporary tablespace in each
 * container has at least one temp file, either directly or through a tablespace group. The
 * constructor chooses whether queries run from the target (UPGRADE mode) or the source.
 * verifyDatabases checks CDB$ROOT and then each PDB, or the single non-CDB, and adds failing
 * containers to invDatabases. That list is read through getInvDatabases and is never cleared, so
 * repeated calls keep appending.
 */
package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.context.AppContext;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class PreBootDBHealth {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    /**
     * Holds a "[SID]" header entry followed by the names of failing containers. For a non-CDB no
     * name is ever added after the header.
     */
    private List<String> invDatabases = new ArrayList<String>();

    public PreBootDBHealth(UpgradeConfig uc, UpgLogger logger, DeployMode mode) {
        this.uc = uc;
        this.logger = logger;
        boolean upgrade = mode.equals(DeployMode.UPGRADE);
        if (upgrade) {
            this.sql = ExecuteSql.execFromTarget(logger, uc);
        } else {
            this.sql = ExecuteSql.execFromSource(logger, uc);
        }
    }

    /**
     * Returns false if any container fails or a query throws; exceptions are logged, not rethrown.
     */
    public boolean verifyDatabases() {
        boolean result = true;
        this.invDatabases.add("[" + uc.getSID() + "]");
        if (this.uc.isCdb()) {
            result = this.cdbCheck();
        } else {
            result = this.nonCdbCheck();
        }
        return result;
    }

    private boolean cdbCheck() {
        boolean result = true;
        try {
            // If the root fails, the PDBs are not checked and only CDB$ROOT is recorded.
            if (this.checkTempTs("CDB$ROOT")) {
                for (String conName : this.uc.getPdbNamesList()) {
                    if (!this.checkTempTs(conName)) {
                        result = false;
                        this.invDatabases.add(conName);
                    }
                }
            } else {
                result = false;
                this.invDatabases.add("CDB$ROOT");
            }
            return result;
        } catch (Exception e) {
            this.logger.error(AppContext.lang.entxt("PB_QUERY_ERR", uc.getSID(), e.getMessage()), e,
                    AppContext.lang.txt("PB_QUERY_ERR", uc.getSID(), e.getMessage()));
            return false;
        }
    }

    private boolean nonCdbCheck() {
        boolean result = true;
        try {
            // A failing non-CDB is reported only through the return value and the warning.
            if (!this.checkTempTs(this.uc.getSID())) {
                result = false;
            }
            return result;
        } catch (Exception e) {
            this.logger.error(AppContext.lang.entxt("PB_QUERY_ERR", uc.getSID(), e.getMessage()), e,
                    AppContext.lang.txt("PB_QUERY_ERR", uc.getSID(), e.getMessage()));
            return false;
        }
    }

    /**
     * Returns true when the tablespace is usable and otherwise logs a warning naming the
     * container. Query errors, or an empty result at get(0), propagate to the caller.
     */
    private boolean checkTempTs(String conName) throws Exception {
        String valid_scenario = "";
        String deftmpts = "";
        String query
                = "SELECT TEMPORARY_TABLESPACE "
                + "    FROM DBA_USERS A "
                + "    WHERE UPPER(USERNAME)='SYS';";
        // Takes the first column of the first row as the tablespace or group name.
        deftmpts = (String) this.sql.quickSQL(conName, query, false).get(0);

        query
                = "SELECT DECODE(COUNT(1), 0,'NO','YES') "
                + "   FROM DBA_TABLESPACE_GROUPS "
                + "   WHERE GROUP_NAME='" + deftmpts + "';";
        // "YES" means the name is a tablespace group rather than a single tablespace.
        String deftsisgroup = (String) this.sql.quickSQL(conName, query, false).get(0);

        if (deftsisgroup.equals("YES")) {
            query
                    = "SELECT COUNT(A.TABLESPACE_NAME) "
                    + "        FROM DBA_TABLESPACE_GROUPS A JOIN DBA_TEMP_FILES B "
                    + "       ON(A.TABLESPACE_NAME=B.TABLESPACE_NAME) "
                    + "       WHERE A.GROUP_NAME='" + deftmpts + "';";
            // Counts temp files across the group's member tablespaces; the count is compared as
            // text, so "0" means no member has a temp file.
            String groupts = (String) this.sql.quickSQL(conName, query, false).get(0);

            if (groupts.equals("0")) {
                valid_scenario = "NO";
                // For the warning, deftmpts is rebuilt as a listing: a header line, then one
                // "group tablespace" line per member.
                StringBuilder t_deftmpts = new StringBuilder();
                t_deftmpts.append("GROUP_NAME").append("       ").append("TABLESPACE_NAME").append(System.getProperty("line.separator"));

                query
                        = " SELECT TABLESPACE_NAME FROM DBA_TABLESPACE_GROUPS WHERE GROUP_NAME='" + deftmpts + "';";
                List<String> p_tablespace_names = this.sql.quickSQL(conName, query, false);
                for (String tablespaceName : p_tablespace_names) {
                    t_deftmpts.append(deftmpts).append(" ").append(tablespaceName).append(System.getProperty("line.separator"));
                }
                deftmpts = t_deftmpts.toString();
            } else {
                valid_scenario = "YES";
            }
        } else {
            query
                    = "SELECT COUNT(TABLESPACE_NAME) "
                    + "       FROM DBA_TEMP_FILES "
                    + "       WHERE TABLESPACE_NAME='" + deftmpts + "';";
            String inv_ts = (String) this.sql.quickSQL(conName, query, false).get(0);

            // Integer.valueOf throws on a non-numeric result, which the caller catches and logs.
            if (Integer.valueOf(inv_ts) > 0) {
                valid_scenario = "YES";
            } else {
                valid_scenario = "NO";
            }
        }

        if (valid_scenario.equals("YES")) {
            return true;
        } else {
            this.logger.warn(AppContext.lang.entxt("PB_TS_NO_TMP_FILE", this.uc.getSID(), conName, deftmpts),
                    AppContext.lang.txt("PB_TS_NO_TMP_FILE", this.uc.getSID(), conName, deftmpts));
            return false;
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getInvDatabases() {
        return invDatabases;
    }
}
