package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.progress.pojos.CommonProgressStatus;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This class enables plugins relocations and rebuild for a given
 * database.
 * 
 ***/
public class NonCDBToPDBRelocator extends BackBone implements Stoppable {
  
  /** Resource language handler */
  private final Language lang = Language.getInstance();
  /** Upgrade configuration */
  private final UpgradeConfig uc;
  /** LF step */
  private final Stage stage;
  private final UpgLogger logger;
  
  /** Conversion queue */
  private final Map<Container, Queue<AbstractNonCDBToPDB>> conversions = 
    new LinkedHashMap<>();
  
  /**
   * This constructor creates a chain of steps for each NonCDB to PDB
   * conversion. Each one is represented by a queue with all steps that must be performed to
   * add a given NonCDB as a PDB. This information is stored in conversions
   * private map. 
   * 
   * @param uc Upgrade configuration
   * @param lf Life cycle step
   * @param logger Stage logger 
   * @param jobId Conversion id
   * 
   **/
  public NonCDBToPDBRelocator(UpgradeConfig uc, Stage lf, UpgLogger logger, int jobId) {
    // The job id must be set by super before mapConversions runs, since each property set is built
    // from getJob().getJobId().
    super(jobId);
    this.logger = logger;
    this.uc = uc; this.stage = lf;
    // One queue per noncdb container, in configuration order because both maps are LinkedHashMap;
    // each queue runs the SQL conversion first and then validates the new PDB.
    for (Map.Entry<Container, NonCDBToPDBProperties> e : mapConversions().entrySet()) {
        Queue<AbstractNonCDBToPDB> steps = 
                new LinkedList<>(Arrays.asList(new NonCDBToPDBSQL(e.getValue()),
                                               new ValidateNewPDB(e.getValue())));
      conversions.put(e.getKey(), steps);
    }
  }
  
  /**
   * Builds the conversion properties, each one with its own log file,
   * for every container whose cloned database is a noncdb.
   * 
   * @return The conversion properties for each noncdb container.
   ***/
  private Map<Container, NonCDBToPDBProperties> mapConversions() {
    logger.info(lang.entxt("START"));
    final Map<Container, NonCDBToPDBProperties> map = new LinkedHashMap<>();
    final List<Container> containers = findNonCDBToPDBContainers();
    
    for(Container conn: containers) {
      final String targetName = uc.getPdbOptions(conn).getTargetName();
      // One log per target PDB, lowercased, so a target named SALES writes
      // noncdb_to_pdb_sales.log.
      final String lName = String.format("noncdb_to_pdb_%s.log", targetName);
      final UpgLogger nonCDBToPDBLogger = new UpgLoggerBuilder(uc.path(UpgradeDirectory.NONCDB_TO_PDB_DIR.name()))
                                                              .newAppender(lName.toLowerCase())
                                                              .shareLocalLoggers(logger)
                                                              .shareIncidentLoggers(logger)
                                                              .debug(logger.isDebug())
                                                              .create();                                                       
      // Every step of this container shares these properties and therefore this one logger, which
      // is stopped once in executeNonCDBToPDBs.
      map.put(conn, new NonCDBToPDBProperties.NonCDBBuilder().job(getJob().getJobId())
                                                             .logger(nonCDBToPDBLogger)
                                                             .uc(uc).container(conn).stage(stage).build());
    }
    
    logger.info(lang.entxt("END"));
    return map;
  }
  
  /**
   * Classifies the configured containers by their cloned database. The
   * containers whose cloned database is already a PDB are opened in normal
   * restricted mode, unless patching in normal mode.
   * 
   * @return The containers whose cloned database is a noncdb
   * 
   ***/
  private List<Container> findNonCDBToPDBContainers() {
    logger.info(lang.entxt("START"));
    final List<Container> pdbs = new ArrayList<>();
    final List<Container> noncdb2PDB = new ArrayList<>();
        
    // Cloned database as noncdb
    for (Container conn: uc.getPdbList()) {
      // A configured container without a cloned database stops construction, with the container
      // name as the message.
      final ClonedDB clonedDB = UpgradeUtilities.getClonedDB(conn, uc).orElseThrow(
        () -> new IllegalArgumentException(conn.getName())
      );
      
      logger.info(lang.entxt("NCTPR_M3", clonedDB.getName(),conn.getName()));      
      if (clonedDB.isNonCDB()) {        
        noncdb2PDB.add(conn);
      } else {
        pdbs.add(conn);
      }
    }
    
    // Open the containers that are already PDBs in normal restricted mode.
    for(Container conn: pdbs) {
      final String targetName = uc.getPdbOptions(conn).getTargetName();
      final String lName = String.format("unplug_%s.log", targetName);
      final UpgLogger unplugLogger = new UpgLoggerBuilder(uc.path(UpgradeDirectory.UNPLUG_DIR.name()))
                                                              .newAppender(lName.toLowerCase())
                                                              .shareLocalLoggers(logger)
                                                              .shareIncidentLoggers(logger)
                                                              .debug(logger.isDebug())
                                                              .create();
      // Each PDB gets its own unplug log, which is stopped right after the open so it does not
      // stay attached.
      final Database database = Database.useSmartDB(unplugLogger, uc, Stage.POSTCHECKS);
      // When patching in normal mode the PDB is left in whatever open mode it already has.
      if (!uc.isPatchingInNormalMode()) {
        database.dbOpenPdbNormalRestricted(targetName);
      }      
      unplugLogger.stopStageLogger();
    }
    
    logger.info(lang.entxt("NCTPR_M1", noncdb2PDB.stream().map(Container::getName).collect(Collectors.joining(","))));
    logger.info(lang.entxt("END"));
    return noncdb2PDB;
  }
      
  /**
   * This method will execute steps in each conversion queue
   * until queue is empty
   * 
   * @throws CommonException A throwable step
   * 
   ***/
  public void executeNonCDBToPDBs() throws CommonException {
    logger.info(lang.entxt("START"));
    // Steps of one container share a logger, and distinct() only drops identical step objects,
    // so the same logger can be stopped more than once. The loggers are gathered before any step
    // is removed from its queue.
    final List<UpgLogger> stepLoggers = conversions.values()
        .stream()
        .flatMap(Collection::stream)
        .distinct()
        .map(noncdb -> noncdb.getNonCDBToPDBProperties().getLogger())
        .collect(Collectors.toList());
    try {
      for(Map.Entry<Container, Queue<AbstractNonCDBToPDB>> e : conversions.entrySet()) {
        final Container conn = e.getKey(); 
        final Queue<AbstractNonCDBToPDB> taskQueue = e.getValue();
        
        AbstractNonCDBToPDB currentTask;
        // A step is peeked and removed only after action() returns, so a failing step stays at the
        // head of its queue and later steps of that container are not run.
        while((currentTask = taskQueue.peek()) != null) {
          logger.info(lang.entxt("NCTPR_M4", conn.getName()));
          final String taskName = UpgradeUtilities.getClassName(currentTask.getClass());
          logger.info(lang.entxt("STARTING_TASK", taskName));
          // An exception here leaves the remaining containers unconverted; the finally block still
          // stops the loggers.
          currentTask.action();
          taskQueue.remove();
          logger.info(lang.entxt("ENDING_TASK", taskName));
          progress.addProgressEvent(CommonProgressStatus.FINISHED, lang.entxt("ENDING_TASK", taskName));
        }
      }
    }
    finally {
      stepLoggers.forEach(UpgLogger::stopStageLogger);
    }
    logger.info(lang.entxt("END"));
  }

  @Override
  public void stopNow() {
  }
}
