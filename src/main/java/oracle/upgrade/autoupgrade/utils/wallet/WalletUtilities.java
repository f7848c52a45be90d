package oracle.upgrade.autoupgrade.utils.wallet;

import java.nio.file.Path;

import oracle.commons.context.Constants;
import oracle.commons.io.pfile.PFileManager;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.io.pfile.PFileLocation;

/**
 * Decides where a database keeps its wallet. The search order is WALLET_ROOT, then the SQLNET.ora
 * wallet location, then a default under the base or home.
 */
public class WalletUtilities {

  private final CommonConfig config;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  private static final String WALLET_ROOT_PARAM = "WALLET_ROOT";

  public WalletUtilities(CommonConfig config, UpgLogger logger ) {
    this.config = config;
    this.logger = logger;
  }

  /**
   * Return WALLET location.
   * The order how we discover wallet location and show logs:
   * 1. WALLET_ROOT (where this parameter is found)
   * 2. Wallet location from SQLNET.ora
   * 3. Last is, take < oracleBase | oracleHome > + < admin/dbName/wallet >.
   */
  public String getWalletLocation(ExecutionEnv env) {
    String walletLocation;

    // Read WALLET_ROOT parameter, if available
    String walletRoot = getWalletRoot(env);
    if (walletRoot != null) {
      // '$' variables are expanded on every platform; on Windows '%VAR%' forms are also expanded
      // in a second pass.
      String walletLocationTmp = env.replaceWithEnv(walletRoot, '$', null);
      walletLocation = Constants.IS_WINDOWS ? env.replaceWithEnv(walletLocationTmp, '%', '%') : walletLocationTmp;
      logger.info(lang.entxt("WALLET_ENV_REPLACEMENT", walletRoot, walletLocation));
    } else {

      // Read wallet location from SQLNET.ora
      String sqlnetWalletLocation = SqlNetFile.getNewInstance(env, logger).getWalletLocationFromSqlNet();
      if (sqlnetWalletLocation != null) {
        String walletLocationTmp = env.replaceWithEnv(sqlnetWalletLocation, '$', null);
        walletLocation = Constants.IS_WINDOWS ? env.replaceWithEnv(walletLocationTmp, '%', '%') : walletLocationTmp;
        logger.info(lang.entxt("WALLET_ENV_REPLACEMENT", sqlnetWalletLocation, walletLocation));
      } else {

        // Fail safe location for someone who does not use any special location for wallet files.
        String oracleBase = env.getOracleBase().orElse("N/A");
        String rootLocation = !oracleBase.equals("N/A") ? oracleBase : env.getOracleHome();
        // Example: a base of /u01/app with unique name ORCL gives /u01/app/admin/ORCL/wallet. The
        // Oracle home is used only when the base is unset ("N/A").
        walletLocation = String.join(Constants.FILE_SEP, rootLocation, "admin", config.getDbUniqueName(), "wallet");
      }
    }
    logger.info(lang.entxt("WALLET_DIRECTORY", env.getOracleHome(), walletLocation));
    return walletLocation;
  }

  private String getWalletRoot(ExecutionEnv env) {
    // For a standby deploy the target never uses WALLET_ROOT and falls through to SQLNET.ora or
    // the default.
    if (config.getCommonWorkOption().isStandbyDeploy() && env.getSelectDB() == ExecutionEnv.SelectDB.TARGET) {
      return null;
    } else {
      if (config.getCommonWorkOption().isStandbyDeploy()) {
        // read from the database.
        return queryWalletRoot();
      } else {
        Path pfile;
        if (env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE) {
          // read from original PFILE
          pfile = PFileLocation.getBeForePFile(config);
        } else {
          // read from the PFILE used during the upgrade
          pfile = PFileLocation.getDuringPFile(config);
        }
        PFileManager pFileManager = PFileManager.newSmartInstance(pfile, logger);
        String walletRootParam = pFileManager.readParamValFromPFile(WALLET_ROOT_PARAM);
        logger.info(lang.entxt("WALLET_ROOT_LOCATION", walletRootParam, env.getOracleHome()));
        // Example: '/u01/wr' becomes /u01/wr/tde. Quotes are removed after the join, so the quotes
        // a PFILE value carries do not end up in the path.
        return walletRootParam == null ? null : String.join(Constants.FILE_SEP, walletRootParam, "tde").replace("'", "");
      }
    }
  }

  private String queryWalletRoot(){
    ExecuteSql sql = ExecuteSql.execFromSource(logger, config);
    // Like the PFILE path, the tde suffix is appended; the database value needs no quote
    // removal.
    String sqlUniqueName = "SELECT value FROM sys.v$parameter WHERE name = 'wallet_root';";
    String result = sql.simpleQueryNoError(sqlUniqueName);
    // A failed query returns null, just like an empty value, and both count as "no WALLET_ROOT".
    if (result == null || result.isEmpty()) {
      logger.info(lang.txt("DG_WALLET_SKIP_EMPTY", config.getDbName()));
      return null;
    } else {
      logger.info(lang.txt("DG_WALLET_DG_VALUE", result, config.getDbName()));
      return String.join(Constants.FILE_SEP, result, "tde");
    }
  }
}
