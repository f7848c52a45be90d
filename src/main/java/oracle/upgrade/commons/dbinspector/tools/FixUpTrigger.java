/*
 * Runs one check's fixup in one container as a Callable task and reports it as a FixupResult. call
 * first decides whether the fixup can be skipped, then runs executeFixUp, under the container's
 * semaphore when the check is exclusive. executeFixUp posts a STARTED result to the shared
 * fixupsQueue, runs the fix, and swaps in the final result. Progress goes to the container's
 * ComposedState and to progress events. Whatever happens inside call's try, the shared latch and
 * either the serial or the parallel fixup latch are each counted down once, so a waiter can tell
 * when every trigger has ended; the accessors feed FixupTriggerComparator.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.progress.pojos.CommonProgressEventType;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.dbstate.stage.ComposedState;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * The class that triggers one fix up
 *
 *
 */
public class FixUpTrigger<STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT,JOB>>
        extends CommonBackBone<STAGE, CONTEXT, JOB>
        implements Callable<FixupResult> {
    private final Check<?, STAGE, ?,?> check;
    private final JOB job;
    private final String oh;
    private final String conName;

    /**
     * The check's own logger, used for fix details and errors; the logger field below receives
     * start, skip and timing lines.
     */
    private final UpgLogger localLogger;

    private final UpgLogger logger;
    private final WLatch latch;
    /**
     * Each call counts down exactly one of these two, chosen by the check's isSerialFixUp.
     */
    private final WLatch sFxLatch, pFxLatch;
    /**
     * Keyed by container name; an EXCLUSIVE check needs an entry for its conName.
     */
    private final Map<String, Semaphore> mutexes;
    /**
     * Shared per-container fixup results; executeFixUp adds a STARTED entry and later replaces or
     * updates it.
     */
    private final Multimap<String, FixupResult> fixupsQueue;
    private final CONTEXT contextValue;
    private final Language lang = Language.getInstance();

    public FixUpTrigger(Check<?, STAGE, ?,?> check,JOB job, String oh,
                        String conName, UpgLogger logger, WLatch latch,
                        WLatch sFxLatch, WLatch pFxLatch,
                        Map<String, Semaphore> mutexes,
                        Multimap<String, FixupResult> fixupsQueue,
                        CONTEXT contextValue) {
        super(job,logger);
        this.check = check;
        this.job = job;
        this.oh = oh;
        this.conName = conName;

        this.localLogger = check.getLogger();

        this.logger = logger;
        this.latch = latch;
        this.sFxLatch = sFxLatch;
        this.pFxLatch = pFxLatch;
        this.mutexes = mutexes;
        this.fixupsQueue = fixupsQueue;
        this.contextValue = contextValue;
    }


    @Override
    public FixupResult call() {
        logger.info(lang.entxt("DBUI_FIXUP_START", check.getCheckName(), conName));
        Optional<ComposedState> opc = getFromConName(conName, this.contextValue);
        // With no ComposedState for the container this throws IllegalStateException, before the
        // try block is entered.
        ComposedState state = opc.orElseThrow(IllegalStateException::new);
        try {
            // Check if fixup already ran successfully
            boolean skipFixup = false;
            // Skip when a past run succeeded and the check allows skipping; otherwise re-run the
            // check's detection and skip if presentInDb now returns a successful result.
            if (CheckUtils.fixupWasSuccessful(job, check.getClass(), conName) &&
                    check.skipFixupIfPreviouslySuccessful) {
                skipFixup = true;
                logger.info(lang.entxt("DBUI_SKIPPING_FIXUP_ALREADY_COMPLETE", check.getCheckName(), conName));
            } else { // else Check if it's worth running the check again
                ResultGear<?> resultGear = check.presentInDb(oh, conName);
                if (resultGear.isSuccessful()) {
                    skipFixup = true;
                    logger.info(lang.entxt("DBUI_SKIPPING_FIXUP", check.getCheckName(), conName));
                }
            }
            // A skipped fixup returns a FINISHED result with no runtime error, is marked skipped
            // in the state, and is never added to fixupsQueue.
            if (skipFixup) {
                FixupResult fixupResult = new FixupResult(conName, check.getCheckName(), "STARTED");
                fixupResult.setStatus("FINISHED");
                state.skipTask(check.getCheckName());
                return fixupResult;
            }
            // trigger the fix
            if (check.getMutexMode() == ExecutionMode.EXCLUSIVE) {
                long startWait = System.currentTimeMillis();
                // The container's semaphore lets only one exclusive fixup run in it at a time
                final Semaphore mutex = mutexes.get(conName);
                // A missing map entry leaves mutex null; that exception, like an
                // InterruptedException from acquire, lands in the catch below as an error result.
                mutex.acquire();
                // Wait time is logged in whole seconds, so a wait of 2500 ms logs 2.
                logger.info(lang.entxt("DBUI_2", check.getCheckName(), (System.currentTimeMillis() - startWait)/1000, conName));
                state.startTask(check.getCheckName());
                FixupResult result;
                // The semaphore is released even if executeFixUp or endTask throws; endTask runs
                // only when executeFixUp returns. Non-exclusive fixups below run without startTask
                // or endTask.
                try {
                    result = executeFixUp();
                    state.endTask(check.getCheckName());
                } finally {
                    mutex.release();
                }
                return result;
            } else {
                return executeFixUp();
            }
        } catch (Exception e) {
            // Work preparation or completion failed - insert a fixup result saying so
            FixupResult errorResult = new FixupResult(conName, check.getCheckName(), "STARTED");
            errorResult.setRuntimeError(e);
            errorResult.setStatus("FINISHED");
            // The state records the error and its formatted stack trace under the check name.
            state.errorTask(check.getCheckName());
            state.updateError(check.getCheckName(), Utilities.formatTrace(e));

            localLogger.error(
                    lang.entxt("DBUI_FIXUP_STARTING_ERROR",
                            check.getCheckName(), conName, lang.entxt("DBUI_RUNTIME_ERR")), e,
                    lang.txt("DBUI_FIXUP_STARTING_ERROR",
                            check.getCheckName(), conName, lang.txt("DBUI_RUNTIME_ERR")));
            return errorResult;
        } finally {
            // Runs on every exit from the try, skips and errors included, so each trigger counts
            // down latch exactly once and one of the two fixup latches once.
            latch.countDown();
            if (check.isSerialFixUp()) {
                sFxLatch.countDown();
            } else {
                pFxLatch.countDown();
            }
        }
    }

    /**
     * Reports a failed fix through the returned result instead of throwing.
     */
    private FixupResult executeFixUp() {

        long startFix = System.currentTimeMillis();
        progress.updateCheckFixupProgress(CommonProgressEventType.FIXUPSTART, conName,  check.getCheckName());
        FixupResult pendingResult = new FixupResult(conName, check.getCheckName(), "STARTED");
        // The STARTED entry lets readers of fixupsQueue see the fixup in progress before runFix
        // returns.
        fixupsQueue.put(conName, pendingResult);


        LocalDateTime startsTime = LocalDateTime.now();
        FixupResult fixupResult = null;
        try {
            // The Action is fetched only to log what will run; JAVA actions log a fixed text
            // instead of their code.
            Action fx = check.fixUpCode(oh, conName,false);
            String fixCode;
            if(fx.getType() == Action.Type.JAVA){
                fixCode = lang.entxt("DBUI_JAVA_BASED_FIXUP");
            } else {
                fixCode = fx.getCode();
            }
            localLogger.info(lang.entxt("DBUI_RUNNING_FIX",
                    check.getCheckName(), conName, fx.getType(), fixCode));
            fixupResult = check.runFix(oh, conName);
            fixupResult.setStartsTime(startsTime);
        } catch (Exception e) {
            localLogger.error(
                    lang.entxt("DBUI_FIXUP_ERROR",
                            check.getCheckName(), conName, lang.entxt("DBUI_RUNTIME_ERR")), e,
                    lang.txt("DBUI_FIXUP_ERROR",
                            check.getCheckName(), conName, lang.txt("DBUI_RUNTIME_ERR")));
            // On failure the pending entry already in the queue is reused and marked with the
            // error.
            fixupResult = pendingResult;
            fixupResult.setRuntimeError(e);
            fixupResult.setStartsTime(startsTime);
        }
        String fixupResultMsg;
        if (fixupResult.isRuntimeError()) {
            fixupResultMsg = lang.entxt("DBUI_RUNTIME_ERR");
            localLogger.error(lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(),
                    fixupResult.getErrorMessage()));
            progress.updateCheckFixupProgress(CommonProgressEventType.FIXUPEXECUTIONERROR, conName, check.getCheckName(),
                    lang.entxt("DBUI_XXCHECK", conName, check.getCheckName(), check.getSeverity(),
                            fixupResult.getErrorMessage()));
        } else {
            fixupResultMsg = lang.entxt("DBUI_FIXUP_SUCCESSFUL");
            progress.updateCheckFixupProgress(CommonProgressEventType.FIXUPFINSH, conName, check.getCheckName());
        }
        localLogger.info(lang.entxt("DBUI_FIXUP_FINISH", check.getCheckName(), conName, fixupResultMsg));

        fixupResult.setStatus("FINISHED");
        // When runFix returned its own object it replaces the pending entry; a reused pending
        // entry is already queued and was updated in place.
        if (pendingResult != fixupResult) {
            fixupsQueue.remove(conName, pendingResult);
            fixupsQueue.put(conName, fixupResult);
        }

        long endFix = System.currentTimeMillis();
        // Duration is logged in whole seconds and covers the fix and its reporting.
        logger.info(lang.entxt("DBUI_1", check.getCheckName(), (endFix - startFix)/1000, conName));
        return fixupResult;
    }

    public boolean isSerialFixUp() {
        return check.isSerialFixUp();
    }

    byte getWeight() {
        return check.getWeight();
    }

    RootOrder getRootOrder() {
        return check.getRootOrder();
    }

    public String getConName() {
        return conName;
    }

    /**
     * Returns the check's parallel factor function as is.
     */
    public Function<Integer,Integer> getParallelFactor(){
        return check.parallelFactor;
    }
    @Override
    public String toString() {
        // For container PDB1 and check X this gives PDB1|X.
        return conName + '|' + check.getCheckName();
    }
}
