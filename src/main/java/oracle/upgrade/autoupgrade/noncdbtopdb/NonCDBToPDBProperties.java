package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.commons.pojo.Directory;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeDirectory;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Constants;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Class to store all the varying configuration that is being passed to
 * Plugin/Unplug steps
 */
public class NonCDBToPDBProperties {
  /** Job being processed */
  private final UpgradeJob job;
  /* This is the shared UC between all jobs */
  private final UpgradeConfig uc;
  /* Current container to process */
  private final Container container;
  /* Logger object */
  private final UpgLogger logger;
  /* Stage values. Ideally Plugin or Unplug */
  private final Stage stage;

  /**
   * For a plugin this is the configured target name; otherwise it is the container's own name. It
   * also makes the file names and job-context keys unique per container.
   */
  private final String targetPdbName;
  /* temp path all the temporary files are stored under this. Part of uc */
  private final String tempPath;
  /* XML full path of the XML file from describe */
  private final String xmlDescFullPath;
  /* TDE full path of the generated TDE keys */
  private final String tdeKeysFullPath;
  /* original Database information */
  private final Database originalDB;
  /* target CDB */
  private final Database targetCDBDB;
  /* ExecuteSql of the original DB */
  private final ExecuteSql originalDBSql;
  /* ExecuteSql of the target CDB */
  private final ExecuteSql targetCDBSql;
  /* Processes started for this container */
  private final List<Process> processList = new ArrayList<>(2);
  /* TaskName key */
  private final String taskName;
  /* TaskStatus key: 0=FINISHED 1=STARTED */
  private final String taskStatus;

  /**
   * This is set by stopNow() from another thread and read by the execute loop; it is not volatile.
   */
  private boolean abortInitiated = false;

  /**
   * Parallel degree taken from this container's PDB options.
   */
  private final int parallelClause;

  /**
   * Filled in only when getFileDir found a PDB path prefix; otherwise it is empty.
   */
  private final String pathPrefix;

  /**
   * Private constructor which reads all the NonCDBBuilder object
   * 
   * @param nonCDBBuilder Builder object
   */
  private NonCDBToPDBProperties(NonCDBBuilder nonCDBBuilder) {
    this.job = nonCDBBuilder.job;
    this.uc = nonCDBBuilder.uc;
    this.logger = nonCDBBuilder.logger;
    this.stage = nonCDBBuilder.stage;
    this.container = nonCDBBuilder.container;
    final boolean isPlugin = nonCDBBuilder.isPlugin;

    // setup the db objects for this job

    this.targetPdbName = isPlugin ? uc.getPdbOptions(container).getTargetName() : container.getName();
    this.parallelClause = uc.getPdbOptions(container).getPdbParallelClause();

    // The target home is used only when there is an upgrade and the stage is past the pre-stages,
    // drain and group restore; otherwise the source is used.
    final boolean hasUpgrade = uc.getWorkOption() != WorkOption.sameverpdb;
    final boolean useTarget = hasUpgrade && stage != Stage.DRAIN &&
        stage != Stage.GRPRESTORE && !stage.isPre();
    // A custom ExecuteSql replaces all four database and SQL objects, so both "original" and
    // "target CDB" point at the same connection.
    final boolean hasCustomSql = nonCDBBuilder.sql != null;

    this.originalDB = hasCustomSql ? Database.useCustomDB(this.logger, nonCDBBuilder.sql, this.stage)
        : useTarget
            ? Database.useTarget(this.logger, this.uc, this.stage.name())
            : Database.useSource(this.logger, this.uc, this.stage.name());

    this.targetCDBDB = hasCustomSql ? Database.useCustomDB(this.logger, nonCDBBuilder.sql, this.stage)
        : isPlugin ? Database.useTargetCDB(this.logger, this.uc, this.stage.name()) : this.originalDB;
    this.originalDBSql = hasCustomSql ? nonCDBBuilder.sql
        : useTarget ? ExecuteSql.execFromTarget(this.logger, this.uc)
            : ExecuteSql.execFromSource(this.logger, this.uc);
    this.targetCDBSql = hasCustomSql ? nonCDBBuilder.sql
        : isPlugin ? ExecuteSql.execFromTargetCDB(this.logger, this.uc) : this.originalDBSql;

    // both executors work in the stage directory
    this.originalDBSql.getEnv().setWorkDir(nonCDBBuilder.getStageDir());
    // When both fields share one executor, the same work directory is simply set twice.
    this.targetCDBSql.getEnv().setWorkDir(nonCDBBuilder.getStageDir());

    // This has to run before pathPrefix is read below, because getFileDir may set the builder's
    // pathPrefix as a side effect.
    final Path baseFileDir = nonCDBBuilder.getFileDir(this.originalDB);

    // XML file name
    final String sourceFileName = nonCDBBuilder
        .getFileName()
        .orElse(String.format("%s-%s%s", uc.getSID(), this.targetPdbName, Constants.FileType.XML));

    this.xmlDescFullPath = Paths.get(baseFileDir.toString(), sourceFileName).toString();

    final String keysFileName = String.format("%s-%s-keys", uc.getSID(), this.targetPdbName);

    this.tdeKeysFullPath = Paths.get(baseFileDir.toString(), keysFileName).toString();
    this.tempPath = uc.path(UpgradeDirectory.TEMP_DIR.name());

    this.pathPrefix = nonCDBBuilder.getPathPrefix();

    // These job-context keys are per PDB, so containers in one job resume independently. Two
    // containers with the same target name would collide.
    this.taskName = "NCDB_TASK-" + this.targetPdbName;
    this.taskStatus = "NCDB_TASK_STATUS-" + this.targetPdbName;
  }

  /**
   * Builder object for NonCDBToPDBProperties.NonCDBBuilder
   */
  public static class NonCDBBuilder {
    private UpgradeJob job;
    private UpgradeConfig uc;
    private Container container;
    private UpgLogger logger;
    private Stage stage;
    private boolean isPlugin = true;
    private String fileName = null;
    private String pathPrefix = "";
    private ExecuteSql sql = null; // custom sql

    /**
     * Sets the job being processed
     * 
     * @param jobid the job id
     * @return this
     */
    public NonCDBBuilder job(int jobid) {
      // Fails fast if the job id is not registered in the jobs table.
      job = Objects.requireNonNull(AutoUpgradeMain.jobsTable.get(jobid));

      return this;
    }

    /**
     * Sets the UC to use
     * 
     * @param uc the uc to use
     * @return this
     */
    public NonCDBBuilder uc(UpgradeConfig uc) {
      this.uc = uc;

      return this;
    }

    /**
     * Sets the container object for the job
     * 
     * @param container the container object
     * @return this
     */
    public NonCDBBuilder container(Container container) {
      this.container = container;

      return this;
    }

    /**
     * Set the container based on string name
     * 
     * @param conName Container Name
     * @return this
     */
    public NonCDBBuilder container(String conName) {
      // Name lookup needs uc and stage, so uc() and stage() must be called before
      // container(String).
      if (uc == null || stage == null) {
        throw new IllegalStateException();
      }

      final Optional<Container> container = uc.getContainer(conName, stage);

      if (!container.isPresent()) {
        // This is thrown when the named container does not exist for this stage.
        throw new IllegalArgumentException(conName);
      }

      return container(container.get());
    }

    /**
     * Sets the current logger
     * 
     * @param logger the logger to use
     * @return this
     */
    public NonCDBBuilder logger(UpgLogger logger) {
      this.logger = logger;

      return this;
    }

    /**
     * Sets the stage
     * 
     * @param stage the stage being executed
     * @return this
     */
    public NonCDBBuilder stage(Stage stage) {
      this.stage = stage;

      return this;
    }

    /**
     * Marks the properties as not being a plugin
     * 
     * @return this
     */
    public NonCDBBuilder noPlugin() {
      isPlugin = false;

      return this;
    }

    /**
     * Sets the filename used for XML
     * 
     * @param filename name of the xml file :-service/pdb
     * @return this object
     */
    public NonCDBBuilder fileName(String filename) {
      this.fileName = filename;

      return this;
    }

    /**
     * Sets a custom SQL for building the object
     * 
     * @param sql the custom ExecuteSql
     * @return this
     */
    public NonCDBBuilder sql(ExecuteSql sql) {
      this.sql = sql;
      return this;
    }

    private String getStageDir() {
      return getStageDir(stage);
    }

    private String getStageDir(Stage stage) {
      return uc.path(stage.getDirectory().name());
    }

    public Optional<String> getFileName() {
      return Optional.ofNullable(this.fileName);
    }

    private Path getFileDir(Database db) {
      String stageDir = getStageDir();

      // for unplug/plug prechecks and drain use the PDB path prefix when there is one
      if (uc.getWorkOption() == WorkOption.unplugPlug &&
          (stage == Stage.PRECHECKS || stage == Stage.DRAIN)) {

        // For unplug/plug prechecks and drain, a non-empty PDB path prefix replaces the stage
        // directory for the XML and keys files.
        final String pdbPathPrefix = db.getPathPrefix(container.getName(), null, job);
        if (!pdbPathPrefix.isEmpty()) {
          pathPrefix = pdbPathPrefix;

          return Paths.get(pdbPathPrefix);
        }
      }

      // reuse the dir from the transition stage
      final String xmlDir = stage != Stage.GRPRESTORE ? stageDir
          : getStageDir(uc.getWorkOption().getTransitionStage().orElse(stage));

      // A keystore directory, when present, takes precedence over the stage directory.
      return KeyStore.getInstance().getKeyStoreDir().orElse(Paths.get(xmlDir));
    }

    /**
     * Builds the standard NonCDBToPDBProperties
     * 
     * @return the NonCDBToPDBProperties
     */
    public NonCDBToPDBProperties build() {
      return new NonCDBToPDBProperties(this);
    }

    public String getPathPrefix() {
      return pathPrefix;
    }
  }

  /**
   * Get the current UpgradeConfig object for the NonCDBToDPB object
   * 
   * @return return the uc (UpgradeConfig)
   */
  public UpgradeConfig getUc() {
    return uc;
  }

  /**
   * Get the pdb/container for this NonCDBToPDB
   * 
   * @return the pdb/container
   */
  public Container getContainer() {
    return container;
  }

  /**
   * get the logger to be used
   * 
   * @return the logger
   */
  public UpgLogger getLogger() {
    return logger;
  }

  /**
   * This is the job id for the job executed by the NonCDBToPDB
   * 
   * @return the job id
   */
  public int getJobId() {
    return this.job.getJobId();
  }

  /**
   * Returns the Job that is being processed
   * 
   * @return UpgradeJob
   */
  public UpgradeJob getJob() {
    return this.job;
  }

  /**
   * Get the stage value
   * 
   * @return Stage return the stage (ideally plugin or NonCDBToPDB)
   */
  public Stage getStage() {
    return stage;
  }

  /**
   * Get the full path of the XML file
   * 
   * @return return the full file path including file name
   */
  public String getXmlDescFullPath() {
    return xmlDescFullPath;
  }

  /**
   * Get the full file path of the TDE key stored file
   * 
   * @return the full path including file name for the TDE key file
   */
  public String getTdeKeysFullPath() {
    return tdeKeysFullPath;
  }

  public String getTempPath() {
    return tempPath;
  }

  public Database getOriginalDB() {
    return originalDB;
  }

  public Database getTargetCDBDB() {
    return targetCDBDB;
  }

  public ExecuteSql getOriginalDBSql() {
    return originalDBSql;
  }

  public ExecuteSql getTargetCDBSql() {
    return targetCDBSql;
  }

  public List<Process> getProcessList() {
    return processList;
  }

  public void addProcess(Process process) {
    this.processList.add(process);
  }

  public boolean isAbortInitiated() {
    return this.abortInitiated;
  }

  /**
   * Package-private, so only NonCDBToPDB.stopNow sets it; it is never reset.
   */
  void setAbortInitiated() {
    this.abortInitiated = true;
  }

  public Directory getBaseDir() {
    return this.stage.getDirectory();
  }

  public String getTargetPdbName() {
    return this.targetPdbName;
  }

  public String getTaskName() {
    return this.taskName;
  }

  public String getTaskStatus() {
    return this.taskStatus;
  }

  public int getParallelClause() {
    return this.parallelClause;
  }

  public String getPathPrefix() {
    return pathPrefix;
  }
}
