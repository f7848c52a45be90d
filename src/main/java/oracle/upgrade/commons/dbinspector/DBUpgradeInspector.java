package oracle.upgrade.commons.dbinspector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM103;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.CheckUtils;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;
import oracle.upgrade.commons.dbinspector.tools.FixupStage;
import oracle.upgrade.commons.dbinspector.tools.FixupTriggerComparator;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.WLatch;

/**
 * Runs the checks of a stage in the containers of a database and the fixups the checklist turns on.
 *
 * @param <CONFIG>  The configuration type
 * @param <STAGE>   The stage type
 * @param <CONTEXT> The context type
 * @param <JOB>     The job type
 */
public class DBUpgradeInspector<CONFIG extends CommonConfig,
                                STAGE extends Enum<STAGE> & StageMethods,
                                CONTEXT extends Enum<CONTEXT>,
                                JOB extends CommonJob<STAGE, CONTEXT, JOB>>
    extends CommonBackBone<STAGE, CONTEXT, JOB>
    implements Stoppable {

  /** A line of the checklist file: [name] value, or [name] [value]. */
  private static final Pattern CHECKLIST_LINE = Pattern.compile("^\\[(\\w+)]\\s+\\[?([^\\]\\s]+)]?");
  /**
   * e.g. 8 cores give 5 threads, and 1 core gives 1.
   */
  private static final int POOL_SIZE = Constants.CPU_CORES / 2 + 1;

  private final CONFIG config;
  private final SteadyData<CONFIG, STAGE> steadyData;
  private final IDbiUtils<CONFIG, STAGE, CONTEXT, JOB> dbiUtils;
  private final Path tempDir;
  private final Path beforeUpgPFile;
  private final Path duringUpgPFile;
  private final Path afterUpgPFile;
  private final Language lang = Language.getInstance();
  private final Multimap<String, FixupResult> fixupsQueue = MultimapLinkedList.create();
  /**
   * This map is concurrent because recordResult writes to it from the pool threads.
   */
  private final Map<String, List<String>> fixupsWithRuntimeErrors = new ConcurrentHashMap<>();
  /**
   * These fields are volatile so that stopNow, called from another thread, sees the current pool
   * and runAll sees the stop.
   */
  private volatile ExecutorService executor;
  private volatile boolean stopped = false;
  /** Set while the root-only post fixups of a CDB run; the other runs leave them out. */
  private boolean rootOnlyRun = false;

  DBUpgradeInspector(DBUIBuilder<CONFIG, STAGE, CONTEXT, JOB> builder) {
    super(builder.job, builder.logger);
    this.config = builder.config;
    this.steadyData = builder.steadyData;
    this.dbiUtils = builder.dbiUtils;
    this.tempDir = builder.tempDir;
    this.beforeUpgPFile = Paths.get(builder.beforeUpgPFile);
    this.duringUpgPFile = Paths.get(builder.duringUpgPFile);
    this.afterUpgPFile = Paths.get(builder.afterUpgPFile);
  }

  public SteadyData<CONFIG, STAGE> getSteadyData() {
    return steadyData;
  }

  public Multimap<String, FixupResult> getFixUpsQueue() {
    return fixupsQueue;
  }

  /**
   * @return the checks whose fixup failed, by container
   */
  public Map<String, List<String>> getFixupsWithRuntimeErrors() {
    return fixupsWithRuntimeErrors;
  }

  /**
   * Runs the checks of the stage in every container of the database, several containers at once.
   *
   * @return the broken rules by container
   * @throws InterruptedException when the run is stopped
   */
  public Map<String, List<CheckResult<STAGE>>> executeChecksInAllContainers(STAGE stage) throws InterruptedException {
    return executeChecks(dbiUtils.configToConNames(), stage);
  }

  /**
   * Runs the checks of the stage in one container.
   *
   * @return the broken rules of the container
   * @throws InterruptedException when the run is stopped
   */
  public Map<String, List<CheckResult<STAGE>>> executeChecks(String conName, STAGE stage) throws InterruptedException {
    return executeChecks(Collections.singletonList(conName), stage);
  }

  private Map<String, List<CheckResult<STAGE>>> executeChecks(List<String> conNames, STAGE stage)
      throws InterruptedException {
    // The map is concurrent because each container's task puts its result from a pool thread.
    Map<String, List<CheckResult<STAGE>>> results = new ConcurrentHashMap<>();
    List<Runnable> tasks = new ArrayList<>();
    for (String conName : conNames) {
      tasks.add(() -> results.put(conName, runChecks(conName, stage)));
    }
    runAll(tasks, POOL_SIZE);
    return results;
  }

  /**
   * Runs each check that applies to the container and keeps the broken rules. The fixable ones
   * go to the fixup list of the container.
   */
  private List<CheckResult<STAGE>> runChecks(String conName, STAGE stage) {
    List<CheckResult<STAGE>> results = new ArrayList<>();
    List<FxEntry<STAGE>> fixups = new ArrayList<>();
    for (Check<CONFIG, STAGE, CONTEXT, ?> check : checksOf(conName, stage)) {
      // The interrupt from shutdownNow stops a container between checks. The results so far are
      // still returned and the fixup list is still saved.
      if (Thread.currentThread().isInterrupted()) {
        break;
      }
      // A check runs with the source home in pre stages and with the target home otherwise.
      ResultGear<STAGE> gear = check.presentInDb(home(stage), conName);
      // An execution error is only logged, so it is neither a result nor an entry on the fixup
      // list.
      if (gear.isExecutionError()) {
        logger.warn(lang.entxt("DBUI_CHECK_ERROR", check.getCheckName(), conName, gear.getErrorMessage()));
      } else if (!gear.isSuccessful()) {
        results.add(gear.getCheckResult());
        // Failures that can be fixed start turned on. The others are listed as NOT_AVAILABLE, so
        // the checklist file can still name them.
        fixups.add(new FxEntry<>(check.getCheckName(), check.getStage(), check.getSeverity(),
            check.isFixable() ? FxRun.YES : FxRun.NOT_AVAILABLE));
      }
    }
    saveToConName(conName, ContextMapper.getCommonContext(ContextMapper.CommonContext.fix_ups_list), fixups);
    return results;
  }

  /**
   * The checks that apply to the container in the stage: their scope, stage, versions and, in a
   * PDB, only those that can run in a PDB.
   */
  private List<Check<CONFIG, STAGE, CONTEXT, ?>> checksOf(String conName, STAGE stage) {
    // A non-CDB, or the root of a CDB, gets every check, including those that are not
    // PDB-compatible.
    boolean pdb = config.isCdb() && !config.isContainerRoot(conName);
    List<Check<CONFIG, STAGE, CONTEXT, ?>> checks = new ArrayList<>();
    for (Check<CONFIG, STAGE, CONTEXT, ?> check : dbiUtils.getCheckList(steadyData, beforeUpgPFile,
        duringUpgPFile, afterUpgPFile, tempDir, logger).getChecks()) {
      if (check.filterByScope() && check.getStage().isPre() == stage.isPre() && (!pdb || check.isPDBCompatible())
          && inRange(config.getSourceVersion(), check.getMinIncVersion(), check.getMaxExcVersion())
          && inRange(config.getTargetVersion(), check.getIntroducedInRelease(), check.getRemovedInRelease())) {
        checks.add(check);
      }
    }
    return checks;
  }

  /** Whether the version is from (inclusive) to (exclusive); a null bound is no bound. */
  private static boolean inRange(String version, Version from, Version to) {
    // e.g. from 12.2 to 19 covers 18 but not 19.
    return (from == null || Utilities.cmpVersions(version, from) >= 0)
        && (to == null || Utilities.cmpVersions(version, to) < 0);
  }

  private String home(STAGE stage) {
    return stage.isPre() ? config.getSourceHome() : config.getTargetHome();
  }

  /**
   * Runs the fixups on the fixup list of each container, as the checklist file of the
   * configuration, when there is one, turns them on or off.
   *
   * @throws InterruptedException when the run is stopped
   * @throws COM103 when the checklist file cannot be read
   */
  public void executeFixUpsInAllContainers(STAGE stage) throws InterruptedException, CommonException {
    Map<String, List<FxEntry<STAGE>>> map = new LinkedHashMap<>();
    CONTEXT key = ContextMapper.getCommonContext(ContextMapper.CommonContext.fix_ups_list);
    for (String conName : dbiUtils.configToConNames()) {
      Optional<List<FxEntry<STAGE>>> entries = getFromConName(conName, key);
      // A container with no saved list gets an empty one, so none of its fixups run.
      map.put(conName, entries.orElseGet(ArrayList::new));
    }
    String checkListFile = config.getCheckListFile();
    // A checklist file that is missing is skipped. Only an existing file that cannot be read
    // throws COM103.
    if (checkListFile != null && Files.isRegularFile(Paths.get(checkListFile))) {
      readCheckList(Paths.get(checkListFile), map);
    }
    executeFixupsInContainer(map, stage);
  }

  /**
   * Takes the runfix value of each check of each container from a checklist file.
   */
  private void readCheckList(Path file, Map<String, List<FxEntry<STAGE>>> map) throws COM103 {
    List<String> lines;
    try {
      lines = Files.readAllLines(file);
    } catch (IOException e) {
      throw new COM103(e, file.toString());
    }
    // runfix lines take effect only after a [container] line that names a known container. Until
    // then they change nothing.
    List<FxEntry<STAGE>> entries = Collections.emptyList();
    String checkName = null;
    for (String line : lines) {
      // e.g. "[runfix] YES" or "[container] [PDB1]"; group 2 is "YES" or "PDB1".
      Matcher m = CHECKLIST_LINE.matcher(line.trim());
      if (!m.find()) {
        continue;
      }
      if (m.group(1).equals("container")) {
        entries = map.getOrDefault(m.group(2), Collections.emptyList());
      } else if (m.group(1).equals("checkname")) {
        // Each runfix line applies to the last checkname seen. Before any checkname it matches
        // nothing.
        checkName = m.group(2);
      } else if (m.group(1).equals("runfix")) {
        for (FxEntry<STAGE> entry : entries) {
          if (entry.getCheckName().equalsIgnoreCase(checkName)) {
            // Any value other than YES turns the fixup off, even for an entry that was
            // NOT_AVAILABLE.
            entry.setRunFix("YES".equalsIgnoreCase(m.group(2)) ? FxRun.YES : FxRun.NO);
          }
        }
      }
    }
  }

  /**
   * Runs the fixups turned on for each container whose fixup stage is the stage: first all
   * containers at once, in the order of FixupTriggerComparator, and the serial fixups one by one.
   *
   * @param map the fixup list of each container
   * @throws InterruptedException when the run is stopped
   */
  public void executeFixupsInContainer(Map<String, List<FxEntry<STAGE>>> map, STAGE stage) throws InterruptedException {
    Map<String, Semaphore> mutexes = new HashMap<>();
    Map<String, List<Check<CONFIG, STAGE, CONTEXT, ?>>> fixups = new LinkedHashMap<>();
    int serial = 0;
    int parallel = 0;
    for (Map.Entry<String, List<FxEntry<STAGE>>> e : map.entrySet()) {
      // Each container gets one permit, and the semaphore is handed to every trigger.
      mutexes.put(e.getKey(), new Semaphore(1));
      List<Check<CONFIG, STAGE, CONTEXT, ?>> toRun = new ArrayList<>();
      for (Check<CONFIG, STAGE, CONTEXT, ?> check : checksOf(e.getKey(), stage)) {
        boolean turnedOn = e.getValue().stream()
            .anyMatch(entry -> entry.getRunFix() == FxRun.YES && entry.getCheckName().equals(check.getCheckName()));
        // A stage runs the fixups of its own side of the upgrade: pre and validation, or post. In
        // a CDB the post fixups of the checks that apply to CDB$ROOT only run on their own.
        boolean rootOnly = config.isCdb() && stage.isPost() && !check.isPDBCompatible();
        // POST fixups run only in stages that are not pre, and all other fixups run only in pre
        // stages. Root-only CDB post fixups run only in the executeRootOnlyFixUps run, and the
        // other post fixups run only outside it.
        if (turnedOn && (check.getFixupStage() == FixupStage.POST) != stage.isPre() && rootOnly == rootOnlyRun) {
          toRun.add(check);
          if (check.isSerialFixUp()) {
            serial++;
          } else {
            parallel++;
          }
        }
      }
      fixups.put(e.getKey(), toRun);
    }
    // Each latch is sized to the exact number of triggers made below, in total, serial and
    // parallel.
    WLatch latch = new WLatch(serial + parallel);
    WLatch sFxLatch = new WLatch(serial);
    WLatch pFxLatch = new WLatch(parallel);
    CONTEXT contextValue = dbiUtils.fxContextValue(() -> Optional.of(stage));
    List<FixUpTrigger<STAGE, CONTEXT, JOB>> triggers = new ArrayList<>();
    for (Map.Entry<String, List<Check<CONFIG, STAGE, CONTEXT, ?>>> e : fixups.entrySet()) {
      for (Check<CONFIG, STAGE, CONTEXT, ?> check : e.getValue()) {
        triggers.add(new FixUpTrigger<>(check, getJob(), home(stage), e.getKey(), logger, latch, sFxLatch, pFxLatch,
            mutexes, fixupsQueue, contextValue));
      }
    }
    FixupTriggerComparator<STAGE> order = new FixupTriggerComparator<>(config, stage, dbiUtils);
    // List.sort is stable, so triggers that compare equal keep their container order.
    triggers.sort(order);
    // Triggers that the comparator cannot tell apart run together; the next ones wait for them.
    int from = 0;
    while (from < triggers.size()) {
      int to = from + 1;
      // Equal triggers are adjacent after the sort, e.g. A, A, B gives the groups [A, A] and [B].
      while (to < triggers.size() && order.compare(triggers.get(from), triggers.get(to)) == 0) {
        to++;
      }
      List<FixUpTrigger<STAGE, CONTEXT, JOB>> group = triggers.subList(from, to);
      List<Runnable> tasks = new ArrayList<>();
      for (FixUpTrigger<STAGE, CONTEXT, JOB> trigger : group) {
        tasks.add(() -> recordResult(trigger.getConName(), trigger.call()));
      }
      // The first trigger decides for the whole group: one thread if it is serial, otherwise its
      // parallel factor applied to POOL_SIZE.
      runAll(tasks, group.get(0).isSerialFixUp() ? 1 : group.get(0).getParallelFactor().apply(POOL_SIZE));
      from = to;
    }
  }

  /**
   * Runs in CDB$ROOT the post fixups of the checks that apply to the root only, once the PDBs are
   * done: each such check runs there, and its fixup when it finds its issue.
   *
   * @throws InterruptedException when the run is stopped
   */
  public void executeRootOnlyFixUps(String root, STAGE stage) throws InterruptedException {
    List<FxEntry<STAGE>> entries = new ArrayList<>();
    for (Check<CONFIG, STAGE, CONTEXT, ?> check : checksOf(root, stage)) {
      // PDB-compatible checks ran with the other containers. Checks that cannot be fixed have
      // nothing to run.
      if (check.isPDBCompatible() || !check.isFixable()) {
        continue;
      }
      // The check is run again in the root. Its result goes only to the entries below and is not
      // saved to the fixup list.
      ResultGear<STAGE> gear = check.presentInDb(home(stage), root);
      if (!gear.isExecutionError() && !gear.isSuccessful()) {
        entries.add(new FxEntry<>(check.getCheckName(), check.getStage(), check.getSeverity(), FxRun.YES));
      }
    }
    // This flag is never cleared, so any later call on this instance also runs only root-only
    // fixups.
    rootOnlyRun = true;
    executeFixupsInContainer(Collections.singletonMap(root, entries), stage);
  }

  private void recordResult(String conName, FixupResult result) {
    if (result.isRuntimeError()) {
      // The list is synchronized because fixups of one container may end on several threads.
      // computeIfAbsent is atomic on ConcurrentHashMap.
      fixupsWithRuntimeErrors.computeIfAbsent(conName, k -> Collections.synchronizedList(new ArrayList<>()))
          .add(result.getCheckName());
    } else {
      CheckUtils.fixupSucceeded(getJob(), result.getCheckName(), conName);
    }
  }

  /**
   * Runs the tasks with as many threads and waits for them all.
   */
  private void runAll(List<Runnable> tasks, int threads) throws InterruptedException {
    // Each call makes a new pool. The field points to it so that stopNow reaches the pool in use.
    // A thread count of 0 or less becomes 1.
    executor = Executors.newFixedThreadPool(Math.max(1, threads), Utilities.threadPoolFactory(config.getDbName() + "-dbui"));
    try {
      // This is checked after the pool is published, so a stopNow is seen either here or through
      // the new executor.
      if (stopped) {
        throw new InterruptedException();
      }
      List<Future<?>> futures = new ArrayList<>();
      for (Runnable task : tasks) {
        futures.add(executor.submit(task));
      }
      for (Future<?> future : futures) {
        try {
          // The futures are awaited in submit order. A task that throws is logged, and the other
          // tasks still complete.
          future.get();
        } catch (ExecutionException e) {
          logger.error(lang.entxt("EXCEPTION_ERROR"), e.getCause());
        } catch (CancellationException e) {
          // A task cancelled by stopNow ends the whole run as an interruption.
          throw new InterruptedException();
        }
      }
    } finally {
      // This interrupts any task still running and frees the threads on every exit.
      executor.shutdownNow();
    }
  }

  @Override
  public void stopNow() {
    // This is set first, so a runAll that starts later throws at once.
    stopped = true;
    ExecutorService running = executor;
    if (running != null) {
      // shutdownNow returns the queued tasks that never started. Cancelling them makes future.get
      // throw instead of waiting forever.
      for (Runnable dropped : running.shutdownNow()) {
        if (dropped instanceof Future) {
          ((Future<?>) dropped).cancel(false);
        }
      }
    }
  }
}
