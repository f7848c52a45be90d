package oracle.upgrade.autoupgrade.dbchecks.standard.fixups;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.IDbiUtils;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM132;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.SQL100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.Parameter;

/**
 * Manage the job_queue_processes parameters.
 * 
 * The current value is read from the steady data of the container and the new value is
 * set in memory only.
 * 
 */
public class JQPManager<STAGE extends Enum<STAGE> & StageMethods,
                        CONTEXT extends Enum<CONTEXT>, 
                        JOB extends CommonJob<STAGE, CONTEXT, JOB>> 
         extends CommonBackBone<STAGE, CONTEXT, JOB> {

  private final CommonConfig config;

  private final IDbiUtils<?, STAGE, CONTEXT, JOB> dbiUtils;

  private final ExecuteSql sql;

  private final UpgLogger logger;

  private final Language lang = Language.getInstance();

  /**
   * -1 means no usable value was read. Both fields stay -1 when updateParameter returns early, so
   * resetParameter then compares equal values and issues nothing.
   */
  private int currentJQP = -1;

  private int newJQPValue = -1;

  /**
   * Constructor for the Job queue processes manager
   * 
   * @param config   The autoupgrade configuration
   * @param job      The autoupgrade job
   * @param dbiUtils Auxiliary class with status of the database
   * @param logger The logger for the job
   */
  public JQPManager(
           CommonConfig config, 
           JOB job, 
           IDbiUtils<?, STAGE, CONTEXT, JOB> dbiUtils, 
           UpgLogger logger) {
    super(job, logger);
    this.config = config;
    this.dbiUtils = dbiUtils;
    this.logger = logger;
    this.sql = ExecuteSql.execFromSource(logger, config);
  }

  /**
   * Update the parameter job_queue_processes on the database
   * 
   * @throws CommonException When not able to find the current parameter
   */
  public void updateParameter() throws CommonException {
    logger.info(lang.entxt("START"));

    currentJQP = findCurrentJQP();
    // if current equals to -1, then we don't have a valid JQP
    if (currentJQP < 0) {
      // Missing, null or non-numeric values leave the parameter untouched. END is not logged on
      // this path.
      return; 
    }
    this.newJQPValue = calculateJQP(currentJQP);
    try {
      this.updateJQP(newJQPValue, currentJQP);
    }
    catch (SQLException sqle) {
      // SQL failures surface as SQL100, so callers handle only CommonException.
      throw new SQL100(sqle);
    }

    logger.info(lang.entxt("END"));
  }

  /**
   * Reset the parameter back to previous value
   * 
   * @throws CommonException When the parameter cannot be reset
   */
  public void resetParameter() throws CommonException {
    logger.info(lang.entxt("START"));

    try {
      this.updateJQP(currentJQP, newJQPValue);
    }
    catch (SQLException sqle) {
      throw new SQL100(sqle);
    }

    logger.info(lang.entxt("END"));
  }

  /**
   * Update the job queue processes value from the old value to the new value.
   * 
   * @param newJobQueueProcesses          The new value to set
   * @param oldJobQueueProcesses          The value it replaces
   * @throws SQLException           If the query fails
   */
  private void updateJQP(int newJobQueueProcesses, int oldJobQueueProcesses) throws SQLException {
    logger.info(lang.entxt("START"));

    // Equal values skip the statement. calculateJQP returns its input unchanged above 8 and for 0,
    // so those cases never reach the database.
    if (newJobQueueProcesses == oldJobQueueProcesses) {
      return; // there is nothing to do at all
    }

    // scope=memory changes only the running instance; the server parameter file is not touched, so
    // the value does not survive a restart.
    String jqp = "alter system set job_queue_processes=" + newJobQueueProcesses + " scope=memory;";

    // by the moment, we just use CDB$ROOT because it's nonCDB or CDB, this is the right container
    logger.info(String.join(Constants.NEW_LINE, sql.quickSQL("CDB$ROOT", jqp)));
  }

  /**
   * Find the current value of the job queue processes
   * 
   * @return The current value, or -1 when it is not available
   * @throws CommonException When not able to find the current Job Queue Processes
   */
  private int findCurrentJQP() throws CommonException {
    logger.info(lang.entxt("START"));
    String containerName = dbiUtils.configToConName();
    Optional<SteadyData<?, STAGE>> opcSteadyData = 
        getFromConName(containerName, ContextMapper.getCommonContext(ContextMapper.CommonContext.steady_data));


    // A container without steady data is treated as an error, not as an absent parameter.
    if (!opcSteadyData.isPresent()) {
      // one of our containers doesn't have a valid Steady Data Object and that is not
      // the expectation
      throw new COM132();
    }

    String keyName = "job_queue_processes";

    Map<String, Parameter> parameters = opcSteadyData.get().getMyParameters(containerName);

    if (!parameters.containsKey("job_queue_processes")) {
      return -1; // the parameter doesn't exist.
    }

    String jobQueueProcesses = parameters.get("job_queue_processes").getValue();
    if (jobQueueProcesses == null) {
      return -1;
    }

    logger.info("job_queue_processes=" + jobQueueProcesses);

    try {
      // Quotes are stripped before parsing, so a stored value of '4' reads as 4. Anything else
      // non-numeric gives -1.
      return Integer.parseInt(jobQueueProcesses.replace("'",""));
    }
    catch (NumberFormatException nfe) {
      logger.warn(nfe.getMessage());
      return -1;
    }
  }

  /**
   * Calculate the new value of the job queue processes.
   * 
   * Values over 8 are kept, 0 is kept (utlrp runs serially), otherwise 2 times the number
   * of CPU threads if below 4 threads and 8 in any other case.
   * 
   * @param currentJobQueueProcesses      Current job_queue_processes value
   * @return                        The calculated value for job_queue_processes
   */
  private int calculateJQP(int currentJobQueueProcesses) {
    logger.info(lang.entxt("START"));
    // on this case we don't want to modify anything
    if (currentJobQueueProcesses > 8) {
      return currentJobQueueProcesses;
    }
    // already disabled: keep it and warn that utlrp will run serially
    if (currentJobQueueProcesses == 0) {
      logger.warn(lang.entxt("SERIAL_UTLPRP"), lang.txt("SERIAL_UTLPRP"));
      return 0;
    }
    // Values from 1 to 8 are replaced based on the CPU count: 2 threads give 4, 3 give 6, and 4 or
    // more give 8. A current value of 8 on a 2-thread host therefore drops to 4.
    if (config.getCpu().getTotalThreads() < 4) {
      return config.getCpu().getTotalThreads() * 2;
    }
    return 8; 
  }


}
