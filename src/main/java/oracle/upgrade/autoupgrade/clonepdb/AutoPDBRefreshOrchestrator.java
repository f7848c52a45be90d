/*
 * Runs one PDBRefreshOperation per cloned database on a fixed thread pool sized to the number of
 * configured clones, then waits for every submitted operation and reports failures. Operations are
 * either built from the configuration when the stage executes, or submitted one at a time through
 * addRefreshOperation while other work is running. For each clone, getRefreshOperation picks
 * either a periodically refreshing instance or a non-refreshing one. stopNow stops every known
 * operation before shutting the pool down.
 */
package oracle.upgrade.autoupgrade.clonepdb;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.commons.jobManager.JobManagerUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgInterruptedException;
import oracle.upgrade.autoupgrade.utils.errors.UPG4011;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class AutoPDBRefreshOrchestrator extends BackBone implements Stoppable, AutoUpgAction {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final ExecutorService executorService;
    /**
     * Copy-on-write, so a loop over this list walks a snapshot taken when the loop starts; futures
     * added later by addRefreshOperation are not awaited by that loop.
     */
    private final List<Future<Void>> futures = new CopyOnWriteArrayList<>();
    private final List<PDBRefreshOperation> refreshOperations = new ArrayList<>();
    private final UpgLogger logger;

    public AutoPDBRefreshOrchestrator(int jobId, UpgLogger logger, UpgradeConfig uc) {
        super(jobId);
        this.logger = logger;
        this.uc = uc;
        // One thread per configured clone, so every operation built at stage start gets its own
        // thread. newFixedThreadPool throws IllegalArgumentException if the clone list is empty.
        this.executorService = Executors.newFixedThreadPool(uc.getClonedDBs().size(),
                UpgradeUtilities.threadPoolFactory("pdb-refresh-" + uc.getSID()));
    }


    @Override
    public boolean executeStage() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Reports 1 percent before any refresh starts, so progress shows movement while the
        // operations are still waiting.
        progress.updateProgressPercentage(1);
        try {
            refreshPdbs();
        } finally {
            logger.info(lang.entxt("END"));
        }
        // Reached only when refreshPdbs returns normally; the finally above logs END on both
        // paths.
        progress.updateProgressStatusSuccess();
        return true;
    }

    @SuppressWarnings("java:S108")
    private void refreshPdbs() throws AutoUpgException {
        assembleRefreshOperations(uc.getClonedDBs());
        // Each operation blocks until its clone's start time or a stop, so these submissions run
        // side by side rather than one after another.
        refreshOperations.forEach(clone -> futures.add(executorService.submit(clone)));
        waitForRefreshesToFinish();
    }

    /**
     * Futures are awaited in submission order. An interrupt restores the thread flag and aborts at
     * once. A task failure is wrapped in UPG4011 and waiting goes on; the exception is thrown only
     * after every future is done. The finally block interrupts anything still running.
     */
    private void waitForRefreshesToFinish() throws AutoUpgException {
        try {
            AutoUpgException exception = null;
            for (Future<Void> future : futures) {
                try {
                    future.get();
                } catch (@SuppressWarnings("java:S2142") InterruptedException e) {
                    Thread.currentThread().interrupt();
                    AutoUpgInterruptedException ae = new AutoUpgInterruptedException(e);
                    ProgressManager.processAuException(this, logger, ae, ae.getMessage());
                    logger.warn(e.getMessage(), e);
                    throw ae;
                }  catch (ExecutionException e) {
                    // Overwritten on each failure, so only the last failure's UPG4011 reaches the
                    // caller.
                    exception = new UPG4011(e.getCause());
                    ProgressManager.processAuException(this, logger, exception, exception.getMessage());
                    logger.error(e.getMessage(), e);
                }
            }
            if (exception != null) {
                throw exception;
            }
        } finally {
            executorService.shutdownNow();
        }
    }

    private void assembleRefreshOperations(List<ClonedDB> clonedDBList) {
        for (ClonedDB clonedDb : clonedDBList) {
            refreshOperations.add(getRefreshOperation(clonedDb));
        }
    }

    /**
     * Unlike assembleRefreshOperations, submits immediately, so an operation added mid-stage
     * starts at once.
     */
    public synchronized void addRefreshOperation(ClonedDB clonedDb) {
        PDBRefreshOperation refreshOperation = getRefreshOperation(clonedDb);
        refreshOperations.add(refreshOperation);
        futures.add(executorService.submit(refreshOperation));
    }

    /**
     * With no refresh rate on the link, a non-refreshing instance is returned. Otherwise, take a
     * rate of 600 s: if the job starts 300 s from now, 300 ≤ 600 and refreshes are skipped; if it
     * starts 3600 s from now, a refreshing instance is returned.
     */
    private PDBRefreshOperation getRefreshOperation(ClonedDB clonedDb) {
        // Without a refresh rate no periodic refresh is scheduled
        if (!clonedDb.getDbLink().hasRefreshRate()) {
            logger.info(this.lang.entxt("APDB_R_M3", clonedDb.getName(), clonedDb.getDbLink().getRefreshRate()));
            return PDBRefreshOperation.newNonRefreshInstance(this.getJob().getJobId(), clonedDb, this.uc, this.logger);
        }
        // Seconds from now until the job starts; both times below are built from the same now() so
        // they can be compared directly.
        long startTime = JobManagerUtils.calculateJobStartTime(this.getJob());
        LocalDateTime nextRefresh = LocalDateTime.now().plus(clonedDb.getDbLink().getRefreshRate(), ChronoUnit.SECONDS);
        LocalDateTime jobStartTime = LocalDateTime.now().plus(startTime, ChronoUnit.SECONDS);
        // If the job starts no later than the next refresh, periodic refreshes are skipped
        boolean skipRefresh = jobStartTime.compareTo(nextRefresh) <= 0;
        logger.info(this.lang.entxt("APDB_R_M2", jobStartTime.toString(), nextRefresh.toString(), skipRefresh));
        if(skipRefresh) {
            logger.warn(this.lang.entxt("APDB_R_M1", clonedDb.getName(), clonedDb.getDbLink().getRefreshRate(), uc.getStartTime()));
            return PDBRefreshOperation.newNonRefreshInstance(this.getJob().getJobId(), clonedDb, this.uc, this.logger);
        }
        return PDBRefreshOperation.newRefreshInstance(this.getJob().getJobId(), clonedDb, this.uc, this.logger);
    }

    @Override
    public void stopNow() {
        logger.info(lang.entxt("START"));
        refreshOperations.forEach(PDBRefreshOperation::stopNow);
        logger.info(lang.entxt("APDB_R_M4"));
        executorService.shutdownNow();
        logger.info(lang.entxt("END"));
    }

}
