/*
 * Chooses which datapatch log files from the given list are zipped. If no job in the container's
 * settings belongs to a distributed upgrade, the list is expanded with ZipUtils.getTreeFiles.
 * Otherwise the host metadata cached on those jobs is gathered, and any log whose name contains
 * one of those hosts' instance names or PDB names is dropped. The remaining logs keep their
 * original order.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks.datapatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import oracle.commonx.config.links.ziplinks.ZipDatapatch;
import oracle.commonx.helpers.ZipUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Selects the datapatch log files to zip, leaving out those that belong to
 * other hosts of a distributed upgrade.
 *
 */
public class UpgradeZipDatapatch extends
        ZipDatapatch<UpgradeSettingsGear, UpgradeJob, UpgradeConfig, UpgradeSettings> {

    @Override
    protected List<String> updateListOfFiles(List<String> logFileDP) {
        UpgradeSettings prevSettings = zipContainer.getSettings();

        Map<Integer, UpgradeJob> preJobs = prevSettings.getJobs();
        List<HostMeta> metas = new ArrayList<>();
        boolean distributedUpgFound = false;
        for (Map.Entry<Integer, UpgradeJob> e : preJobs.entrySet()) {
            UpgradeJob job = e.getValue();
            UpgradeConfig uc = prevSettings.findConfigFromSID(job.getOracleSid());
            // Jobs of non-distributed upgrades contribute no host metadata.
            if (!UpgradeUtilities.isDistributedUpgrade(uc)) {
                continue;
            }
            distributedUpgFound = true;
            Optional<List<HostMeta>> opcMetas = job.getFromCache(ContextValues.all_hosts_meta_info);
            // A distributed job without cached host metadata still marks the upgrade as
            // distributed but adds no names to exclude.
            if (!opcMetas.isPresent()) {
                continue;
            }
            List<HostMeta> metaList = opcMetas.get();
            metas.addAll(metaList);
        }
        if (!distributedUpgFound) {
            return ZipUtils.getTreeFiles(logFileDP);
        }
        List<String> logsToExclude = new ArrayList<>();
        for (String log : logFileDP) {
            String upperLog = log.toUpperCase(Locale.ENGLISH);
            for (HostMeta hostMeta : metas) {
                // Matching is a substring test on upper-cased text, e.g. instance "orcl2" excludes
                // "/logs/ORCL2_dp.log".
                if (upperLog.contains(hostMeta.getInstanceName().toUpperCase(Locale.ENGLISH))) {
                    logsToExclude.add(log);
                    continue;
                }
                for (String PDB : hostMeta.getPDBs()) {
                    // PDB names are compared as given against the upper-cased log name.
                    if (!upperLog.contains(PDB)) {
                        continue;
                    }
                    if (logsToExclude.contains(log)) {
                        continue;
                    }
                    logsToExclude.add(log);
                }
            }
        }
        List<String> logsAvailable = new ArrayList<>();
        // Second pass keeps the order of logFileDP while dropping every excluded entry.
        for (String log : logFileDP) {
            if (logsToExclude.contains(log)) {
                continue;
            }
            logsAvailable.add(log);
        }
        return logsAvailable;
    }

}
