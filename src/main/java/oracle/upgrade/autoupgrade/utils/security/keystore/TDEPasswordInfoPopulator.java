package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;

/**
 * Analyzes the TDE of the source containers of the configs and of their target CDB on a pool of
 * threads, and weighs the passwords each needs against the keystore of the utility.
 */
class TDEPasswordInfoPopulator {

    private final List<TDEPasswordInfo> passwordInfo = new ArrayList<>();

    /**
     * @param containers the source containers to analyze; null for the root (or the non-CDB) and
     *                   the PDBs of each config
     */
    TDEPasswordInfoPopulator(final List<CommonConfig> configs, final List<Container> containers, final KeyStore keyStore,
            final UpgLogger logger, final int threads) {
        final List<BasicTdeTask> tasks = new ArrayList<>();
        for (final CommonConfig config : configs) {
            // Given containers are analyzed for every config.
            for (final Container container : containers != null ? containers : getContainers(config)) {
                tasks.add(BasicTdeTask.analyzeSource(config, container, logger));
            }
        }
        // Source tasks come first. Any result at or past this index is the single target CDB task,
        // which covers all configs with a target CDB.
        final int sourceTasks = tasks.size();
        final List<CommonConfig> cdbConfigs = configs.stream().filter(c -> c.getOptionalTargetCdb().isPresent())
                .collect(Collectors.toList());
        if (!cdbConfigs.isEmpty()) {
            tasks.add(BasicTdeTask.analyzeTargetCDB(cdbConfigs, logger));
        }

        // threads must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        final ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            // invokeAll waits for every task and returns the futures in task order, which the
            // index test below relies on.
            final List<Future<BasicTdeInfo>> results = pool.invokeAll(tasks);
            for (int i = 0; i < results.size(); i++) {
                // get() rethrows a failed task. The first failure stops the loop and drops the
                // results after it.
                passwordInfo.add(new TDEPasswordInfo(results.get(i).get(), i >= sourceTasks, keyStore, logger));
            }
        } catch (final InterruptedException e) {
            // The interrupt flag is restored before giving up, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (final ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } finally {
            // Shut down in every case, so no pool threads are left behind.
            pool.shutdown();
        }
    }

    private static List<Container> getContainers(final CommonConfig config) {
        if (!config.isCdb()) {
            return config.getContainerList();
        }
        // the root of a relocate is the target CDB's, analyzed as such; its PDBs are the clones
        if (config.getCommonWorkOption().isUnplugRelocate()) {
            return config.getPdbList();
        }
        // The root comes first, then the PDBs.
        final List<Container> containers = new ArrayList<>(Collections.singletonList(Constants.CDBROOT_CONTAINER));
        containers.addAll(config.getPdbList());
        return containers;
    }

    List<TDEPasswordInfo> getPasswordInfo() {
        return passwordInfo;
    }

    /**
     * The analysis of a container of a source database (pdbName null for its root) or of the
     * target CDB.
     */
    Optional<TDEPasswordInfo> getPasswordInfo(final String sid, final String pdbName, final boolean targetCdb) {
        // The SID is compared ignoring case, the PDB exactly, with null for the root. The first
        // match wins.
        return passwordInfo.stream()
                .filter(pi -> pi.isTargetCdb() == targetCdb && pi.getSid().equalsIgnoreCase(sid)
                        && Objects.equals(pi.getPdbName(), pdbName))
                .findFirst();
    }
}
