/*
 * Clones every configured database in parallel with DatabaseCloner tasks on a pool whose size
 * comes from resolvePdbInParallel, then waits for all clones to finish. One
 * AutoPDBRefreshOrchestrator is created here and handed to every cloner. The order is fixed: size
 * the pool, create it, submit the cloners, close the pool to new work, then wait. Whether cloning
 * succeeds or fails, the clone pool and the refresh orchestrator are both stopped at the end.
 */
package oracle.upgrade.autoupgrade.clonepdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dbupgrade.PDBUpgUtils;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.migration.DatabaseCloner;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgInterruptedException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4016;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class CloneOrchestrator extends BackBone implements AutoUpgAction, Stoppable {

    private final UpgradeConfig uc;
    /**
     * Created in executeStage, not in the constructor; stopNow and the finally block rely on it
     * existing by then.
     */
    private ExecutorService createPdbService;
    private final List<Future<Void>> futures = new ArrayList<>();
    private final AutoPDBRefreshOrchestrator refreshOrchestrator;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public CloneOrchestrator(int jobId, UpgLogger logger, UpgradeConfig uc) {
        super(jobId);
        this.uc = uc;
        this.refreshOrchestrator = new AutoPDBRefreshOrchestrator(jobId, logger, uc);
        this.logger = logger;
    }

    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        try {
            int size = resolvePdbInParallel();
            logger.info(lang.entxt("CLONE_POOL_SIZE", size, job.getJobId()));
            createPdbService = Executors.newFixedThreadPool(size, UpgradeUtilities.threadPoolFactory("pdb-clone-" + uc.getSID()));
            startCloning();
            waitUntilClonesDone();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            createPdbService.shutdownNow();
            // Ends every refresh operation once cloning finishes, on success and on failure alike.
            refreshOrchestrator.stopNow();
        }
        progress.updateProgressStatusSuccess();
        logger.info(lang.entxt("STOP"));
        return true;
    }

    /**
     * A single clone always gets one thread. Otherwise the positive PDB parallel clauses decide
     * the size; with none, the default from PDBUpgUtils is used. The result is capped at the clone
     * count. Example: clauses 2, 4 and 8 with 16 CPU threads give median 4, then 16 / 4 = 4,
     * capped to 3 for three clones.
     */
    protected int resolvePdbInParallel() {
        logger.info(lang.entxt("START"));
        if (uc.getClonedDBs().size() == 1) {
            logger.info(lang.entxt("STOP"));
            return 1;
        }

        // Clauses of zero or below are dropped, so they never pull the median down.
        List<Integer> parallelValuesList = uc.getPdbOptionMap()
                .values()
                .stream()
                .map(PDBOptions::getPdbParallelClause)
                .filter(parallelClause -> parallelClause > 0)
                .collect(Collectors.toList());

        int provisionalResult;
        if (!parallelValuesList.isEmpty()) {
            // take the median
            int median = medianParallelFactor(parallelValuesList);
            logger.info(lang.entxt("CLONE_MEDIAN", median, job.getJobId()));
            // With fewer threads than the median the pool falls back to one thread; equal values
            // give 16 / 16 = 1 as well.
            boolean totalThreadHigherThanTheMedian = uc.getCpu().getTotalThreads() >= median;
            logger.info(lang.entxt("CLONE_DATA", uc.getCpu().getTotalThreads(), median, job.getJobId()));
            provisionalResult = totalThreadHigherThanTheMedian ? uc.getCpu().getTotalThreads() / median : 1;

            logger.info(lang.entxt("CLONE_MEDIAN_RESULT", provisionalResult, job.getJobId()));
        } else {
            provisionalResult = PDBUpgUtils.calculateParallelPdbUpgrades(uc);
            logger.info(lang.entxt("CLONE_DEFAULT_RESULT", provisionalResult, job.getJobId()));
        }
        logger.info(lang.entxt("STOP"));
        return Math.min(provisionalResult, uc.getClonedDBs().size());
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. Null or empty gives 2. With an even
     * count the two middle values are averaged using integer division, e.g. 2 and 5 give 3.
     */
    protected int medianParallelFactor(List<Integer> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return 2;
        }
        List<Integer> sorted = new ArrayList<>(numbers);
        Collections.sort(sorted);

        int n = sorted.size();
        if (n % 2 == 1) {
            return sorted.get(n / 2);
        }
        return (sorted.get((n - 1) / 2) + sorted.get(n / 2)) / 2;
    }

    private void startCloning() {
        String logsBase = uc.path(UpgradeDirectory.CLONEPDB_DIR.name());
        for (ClonedDB clonedDB : uc.getClonedDBs()) {
            // Each cloner receives the shared refresh orchestrator.
            DatabaseCloner cloner = DatabaseCloner.newInstance(clonedDB, uc, refreshOrchestrator, logsBase, this.getJob().getJobId());
            this.futures.add(createPdbService.submit(cloner));
        }
        // Already-submitted cloners keep running, but no further task can be submitted to this
        // pool.
        createPdbService.shutdown();
    }

    /**
     * Every future is awaited. A cloner failure becomes UPG4016 and only the last one is thrown,
     * after the all-done message is logged. An interrupt restores the thread flag and is thrown at
     * once.
     */
    private void waitUntilClonesDone() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        AutoUpgException exception = null;
        for (Future<Void> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                exception = new UPG4016(e.getCause());
                ProgressManager.processAuException(this, logger, exception, exception.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                AutoUpgInterruptedException ae = new AutoUpgInterruptedException(e);
                ProgressManager.processAuException(this, logger, ae, ae.getMessage());
                throw ae;
            }
        }

        logger.info(lang.entxt("CO_ALL_CLONES_DONE"));
        if (exception != null) {
            throw exception;
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
        // Interrupts running cloners and discards any that have not started.
        createPdbService.shutdownNow();
    }

}
