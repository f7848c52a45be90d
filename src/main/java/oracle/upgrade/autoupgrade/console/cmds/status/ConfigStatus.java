/*
 * Builds the configuration section of the status output for upgrade jobs, on top of a generic
 * config-status report that receives every UpgradeSysParameter constant. Each report hook reads
 * fields from one UpgradeConfig, fills a message template from the shared Language instance, and
 * appends it plus a blank line to the caller's StringBuilder. The container variant also lists PDB
 * and clone names joined by commas. findTuneSettings condenses every tune option that has a value
 * into a single name=value list, or N/A when none is set.
 */
package oracle.upgrade.autoupgrade.console.cmds.status;

import java.util.stream.Collectors;

import oracle.commons.config.CommonSettings;
import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ConfigStatus extends oracle.commonx.console.cmds.status.ConfigStatus<UpgradeSysParameter, UpgradeConfig> {
    public ConfigStatus(CommonSettings<UpgradeConfig, UpgradeSysParameter, ?> settings,
                        UpgLogger logger) {
        super(settings, UpgradeSysParameter.values(), logger);
    }

    @Override
    protected void cdbReport(UpgradeConfig uc, StringBuilder sb) {
        final String oracleSid = uc.getSid();
        final boolean isCDB = uc.isCdb();
        // Names are joined with "," and no spaces, so PDB1 and PDB2 give "PDB1,PDB2"; an empty
        // list gives an empty string, not N/A.
        final String pdbs = uc.getPdbList()
                .stream()
                .map(Container::getName)
                .collect(Collectors.joining(","));

        // Built the same way as the PDB list, so a database with no clones shows an empty string
        // in the message.
        final String dbClones = uc.getClonedDBs()
                        .stream()
                        .map(ClonedDB::getName)
                        .collect(Collectors.joining(","));

        final int cpuCount = uc.getCpu().getCpuCount();
        final int threadsPerCpu = uc.getCpu().getThreadsPerCpu();
        final String targetCDB = uc.getTargetCdb();
        final String customEnv = uc.getCustomEnv();
        final String dbType = uc.getSourceCluster().getDbType().name();
        final String  sbTune = findTuneSettings(uc);
        final String source = uc.getSourceHome();
        final String target = uc.getTargetHome();

        // The argument order must match the placeholders of the CSC_M3 template: SID, CDB flag,
        // PDBs, clones, CPU count, threads per CPU, target CDB, custom env, DB type, tune summary,
        // source home, target home, run-RU flag. Adding or reordering a value means changing the
        // template too.
        sb.append(lang.txt("CSC_M3",oracleSid, isCDB,pdbs,
                        dbClones, cpuCount,threadsPerCpu,
                        targetCDB, customEnv,dbType,
                        sbTune,source,target, uc.isRunRu()))
                .append(Constants.NEW_LINE)
                .append(Constants.NEW_LINE);
    }

    @Override
    protected void nonCdbReport(UpgradeConfig uc, StringBuilder sb) {
        final String oracleSid = uc.getSid();
        final boolean isCDB = uc.isCdb();

        final int cpuCount = uc.getCpu().getCpuCount();
        final int threadsPerCpu = uc.getCpu().getThreadsPerCpu();
        final String targetCDB = uc.getTargetCdb();
        final String customEnv = uc.getCustomEnv();
        final String dbType = uc.getSourceCluster().getDbType().name();
        final String  sbTune = findTuneSettings(uc);
        final String source = uc.getSourceHome();
        final String target = uc.getTargetHome();

        sb.append(lang.txt("CSC_M2",oracleSid, isCDB,
                        cpuCount,threadsPerCpu,
                        targetCDB, customEnv,dbType,
                        sbTune,source,target, uc.isRunRu()))
                .append(Constants.NEW_LINE)
                .append(Constants.NEW_LINE);
    }

    /**
     * Walks TuneSetting constants in declaration order and appends NAME=value, for each one the
     * config holds. With two settings A=x and B=y present, the builder holds "A=x,B=y," and the
     * result is "A=x,B=y".
     */
    private String  findTuneSettings(UpgradeConfig uc) {
        final StringBuilder sbTune = new StringBuilder();
        for(TuneSetting tuneSetting : TuneSetting.values()) {
            if (uc.getTuneSetting(tuneSetting).isPresent() ) {
                final  String val = uc.getTuneSetting(tuneSetting).get();
                sbTune.append(tuneSetting.name()).append("=").append(val).append(",");
            }
        }

        if (sbTune.length() == 0) {
           return "N/A";
        } else {
            // The builder is non-empty only when at least one entry, each ending in a comma, was
            // appended, so this strips exactly the trailing comma.
            sbTune.deleteCharAt(sbTune.length() - 1);
            return sbTune.toString();
        }
    }
}
