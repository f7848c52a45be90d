/*
 * Checks a target CDB by building an execution environment from the given home, SID, Oracle base
 * and SQL file directory, with no DB link, and reusing the DBValidable queries. Its
 * cluster_database check differs only in the query text and in logging the config prefix instead
 * of the SID.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.utils.errors.ConfigurationError;

public class TargetCDBValidator extends DBValidable {
  private final String prefix;

  public TargetCDBValidator(String targetCDB, String oracleHome, UpgradeSettingsGear gear, final String prefix,
      UpgLogger logger) {
    super(
        logger,
        new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
            .oracleSid(targetCDB)
            .oracleBase(gear.getOracleBaseOrElse(prefix, UpgradeConfigParameters.targetBase))
            .setEnvPath(gear.getSqlFileDir())
            .build(),
        null);
    this.prefix = prefix;
  }

  @Override
  public boolean findClusterDatabaseValue() {
    logger.info(lang.entxt("START"));
    final String clusterDatabase =
        sql.simpleQueryNoError("SELECT value FROM sys.v_$parameter WHERE name='cluster_database';");
    logger.info(lang.entxt("CLUSTER_VALUE_TARGET", clusterDatabase, prefix));
    if (clusterDatabase == null) {
      logger.errorBoth("DBV_M1", env.getOracleSid());
      throw new ConfigurationError(lang.entxt("DBV_M1", env.getOracleSid()));
    }
    logger.info(lang.entxt("END"));
    return clusterDatabase.compareToIgnoreCase("true") == 0;
  }
}
