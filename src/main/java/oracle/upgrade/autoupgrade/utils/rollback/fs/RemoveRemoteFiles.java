/*
 * For a distributed RAC upgrade, deletes the work directory of each host listed in the cached host
 * metadata by a remote delete on that host. It keeps the same guards as CopyRemoteLogs but returns
 * without logging a reason. CopyRemoteLogs runs the jar and writes its zip in that same work
 * directory, so log collection has to happen before this step. A failure on one host is logged and
 * the next host is still processed.
 */
package oracle.upgrade.autoupgrade.utils.rollback.fs;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import oracle.commons.utils.errors.CLU100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.rac.ClusterwareUtils;
import oracle.commonx.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.ddbu.HostMeta;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RemoveRemoteFiles extends BackBone implements RestoreStep {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;


    public RemoveRemoteFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void runStep() {
        logger.info(lang.entxt("START"));
        // Not RAC, not distributed, or no cached metadata: the step returns silently, before the
        // END message.
        if (uc.getRACInfo().getDbType() != DBType.RAC) {
            return;
        }

        if (!UpgradeUtilities.isDistributedUpgrade(uc)) {
            return;
        }

        Optional<List<HostMeta>> opcMetas = getFromCache(ContextValues.all_hosts_meta_info);
        if (!opcMetas.isPresent()) {
            return;
        }
        List<HostMeta> hostMetas = opcMetas.get();

        for (HostMeta hostMeta : hostMetas) {
            try {
                logger.info(lang.entxt("RRS_MX1", hostMeta.getWorkDir(), hostMeta.getHostname()));
                // The text returned by the remote delete is logged as it is.
                String removeOutput = ClusterwareUtils.remoteDelete(hostMeta.getWorkDir(), hostMeta.getHostname(), logger,uc);
                logger.info(removeOutput);
            } catch (CLU100 | IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }
        logger.info(lang.entxt("END"));
    }
}
