/*
 * Switches the PLSQL_WARNINGS system parameter to 'DISABLE:ALL' for one container or non-CDB
 * database, and can later restore the value it saw before. setSqlWarnings goes through
 * findOriginalSystemValues, which reads the original value from the per-container cache or queries
 * v$parameter and caches the answer. revertSqlWarnings reads only that cache, so it can restore
 * nothing unless a setSqlWarnings run has already stored the value for the same display name. Both
 * public methods pass either the SQL output or a localized message through checkForErrors.checkBuf
 * and return that status.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Optional;

import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.commonx.utils.errors.CheckForErrorsStatus;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

public final class SetPLSqlWarnings <CONFIG extends CommonConfig,
                               STAGE extends Enum<STAGE> & StageMethods,
                               CONTEXT extends Enum<CONTEXT>,
                               JOB extends CommonJob<STAGE, CONTEXT, JOB>>
                               extends CommonBackBone<STAGE, CONTEXT, JOB>{

  private final static Language lang = Language.getInstance();

  private final CONFIG commonConfig;
  private final UpgLogger logger;
  private final String oraHome;
  private final ExecuteSql executeSql;
  private final CheckForErrors checkForErrors;
  private final String  conName;
  /**
   * Key under which the original value is cached: the container name in a CDB, otherwise the SID.
   */
  private final String conDspName;
  /**
   * True only for the root container of a CDB; a non-CDB is never root.
   */
  private final boolean isRoot;
  private final boolean isPdb;
  private final String alterSystem = "ALTER SYSTEM SET PLSQL_WARNINGS='DISABLE:ALL';";
  /**
   * Prefix for the restore statement; revertSqlWarnings appends the quoted original value and the
   * terminating semicolon.
   */
  private final String resetSystem = "ALTER SYSTEM SET PLSQL_WARNINGS=";
  /**
   * Compared with exact, case-sensitive equality, so 'disable:all' or a value with extra spaces
   * still counts as different.
   */
  private final String valueOkay = "DISABLE:ALL";
  private final String regexPattern = ", ";
  
  /**
   * Replaces each ", " separator in the fetched value so that wrapping the whole string in single
   * quotes yields a list of separately quoted settings.
   */
  private final String replaceString = "', '";
  
  public SetPLSqlWarnings(JOB job, CONFIG commonConfig, String conName, UpgLogger logger, 
      String oraHome, ExecuteSql executeSql, CheckForErrors checkForErrors) {
    super (job, logger);

    this.commonConfig = commonConfig;
    this.logger = logger;
    this.oraHome = oraHome;
    this.executeSql = executeSql;
    this.checkForErrors = checkForErrors;
    this.conName = conName;
    this.conDspName = commonConfig.isCdb() ? conName : commonConfig.getSid();
    this.isRoot = commonConfig.isCdb() && commonConfig.isContainerRoot(this.conName);
    this.isPdb = commonConfig.isCdb() && !isRoot;
  }
  
  /**
   * Returns the checkBuf status of either the ALTER SYSTEM output or an explanatory message; SQL
   * runs only when a known original value differs from 'DISABLE:ALL'.
   */
  public CheckForErrorsStatus setSqlWarnings() 
      throws SQLException {
    logger.info(lang.entxt( "START" ));
    
    // Fetch the original plsql_warnings value (cached or from DB)
    String systemValues = findOriginalSystemValues();
    
    String sqlCommand;
    boolean isRunCommand;
    // "N/A" is the sentinel for a failed query or empty cache; no statement runs and the message
    // text itself becomes the buffer checked below.
    if ( systemValues.equals("N/A") ){
      sqlCommand = lang.entxt( "PLSQL_WARNINGS1" );
      isRunCommand = false;
    } else {
      // The cached value is the original one, not the live one, so a repeated call reissues the
      // same ALTER SYSTEM, which is harmless.
      boolean isEqual = isValueOkay(systemValues); //check whether db value is same as 'DISABLE:ALL'
      if (isEqual == false){
        //executing alter system set plsql_warnings = disable.all 
        sqlCommand = alterSystem;
        isRunCommand = true;
        logger.infoBoth( "EXECUTING_COMMANDS", sqlCommand + " " + this.conDspName );
      } 
      else {
        sqlCommand = lang.entxt( "PLSQL_WARNINGS2" );
        isRunCommand = false;
      }
    }
    
    String sqlRetBuffer;
    if ( isRunCommand ) {
      sqlRetBuffer = executeSql
                        .doSqlCmds( Collections.singletonList( sqlCommand ),
                                    this.conName,
                                    null,
                                    true );
    } else {
      // The message text stands in for SQL*Plus output so both branches share one error check and
      // one log path.
      sqlRetBuffer = sqlCommand;
    }

    CheckForErrorsStatus retStat = checkForErrors
                                        .checkBuf( this.conName,
                                                   sqlRetBuffer );

    if ( retStat.getStatus() == 0  &&  sqlRetBuffer != null) {
      logger.info( lang.entxt( "SQLPLUS_BUF" ) + sqlRetBuffer );
    } else {
      logger.error( lang.entxt( "SQLPLUS_BUF" ) + sqlRetBuffer,
                    lang.txt(  "SQLPLUS_BUF" ) + sqlRetBuffer );
    }

    logger.info(lang.entxt( "STOP" ));
    return retStat;
  }
  
  /**
   * Runs the restore only when the cached original differs from 'DISABLE:ALL'; if the original
   * already was 'DISABLE:ALL', there is nothing to undo.
   */
  public CheckForErrorsStatus revertSqlWarnings() 
      throws SQLException {
    logger.info(lang.entxt( "START" ));
    
    // Reads the cache only and never the database, because the live value has already been changed
    // by setSqlWarnings.
    String originalValues = this.getOriginalPLSqlWarnings(this.conDspName);
            
    String sqlCommand;
    boolean isRunCommand;
    // An empty cache is logged as an error, but the message text is still passed to checkBuf as
    // the buffer.
    if ( originalValues.equals("N/A") ){
      sqlCommand = lang.entxt( "PLSQL_WARNINGS3" );
      logger.errorBoth("PLSQL_WARNINGS3");
      isRunCommand = false;
    } else {
      boolean isEqual = isValueOkay(originalValues); //check whether db value is same as 'DISABLE:ALL'
      if (isEqual == false){
        //executing alter system set plsql_warnings
        sqlCommand = resetSystem + "'" + originalValues + "'" + ";";
        isRunCommand = true;
        logger.infoBoth( "EXECUTING_COMMANDS", sqlCommand + " " + this.conDspName );
      } 
      else {
        sqlCommand = lang.entxt( "PLSQL_WARNINGS2" );
        isRunCommand = false;
      }
    }
  
    String sqlRetBuffer;
    if ( isRunCommand ) {
      sqlRetBuffer = executeSql
                        .doSqlCmds( Collections.singletonList( sqlCommand ),
                                    this.conName,
                                    null,
                                    true );
    } else {
      sqlRetBuffer = sqlCommand;
    }

    CheckForErrorsStatus retStat = checkForErrors
                                        .checkBuf( this.conName,
                                                   sqlRetBuffer );

    if ( retStat.getStatus() == 0 &&  sqlRetBuffer != null) {
      logger.info( lang.entxt( "SQLPLUS_BUF" ) + sqlRetBuffer );
    } else {
      logger.error( lang.entxt( "SQLPLUS_BUF" ) + sqlRetBuffer,
                    lang.txt(  "SQLPLUS_BUF" ) + sqlRetBuffer );
    }

    logger.info(lang.entxt( "STOP" ));
    return retStat;
  }
    
  /**
   * Queries the live value and returns it with newlines removed and separators rewritten, or "N/A"
   * when checkBuf reports an error or the buffer is null.
   */
  private String getPLSqlWarningsFromDB()  
       throws SQLException {
    
    logger.info(lang.entxt( "START" ));
    String sqlCmd = "select value from sys.v$parameter where name='plsql_warnings';";
    logger.info( lang.entxt( "EXECUTING_COMMANDS", sqlCmd + this.conDspName ) );
    String sqlRetBuffer = executeSql.doSqlCmds( Collections.singletonList( sqlCmd ),
                                             this.conName,
                                                null,
                                                true );
    
    CheckForErrorsStatus retStat = checkForErrors
                                      .checkBuf( this.conName,
                                                 sqlRetBuffer );
    String sqlOriginalValues;
    if ( retStat.getStatus() == 0  &&  sqlRetBuffer != null) {
      // Removes newlines so that a value spread over several output lines becomes one string
      // before it is compared and cached.
      String inputString = sqlRetBuffer.replace(Constants.NEW_LINE, "");
      logger.info( lang.entxt( "SQLPLUS_BUF" ) + inputString );
      logger.infoBoth( "PLSQL_WARNINGS4", inputString, conDspName);
      sqlOriginalValues = doStringReplacement(inputString);      
      logger.info( lang.entxt( "LOG_ONE_VALUE", sqlOriginalValues ) );

    } else {
      logger.error( lang.entxt( "SQLPLUS_BUF" ) + sqlRetBuffer,
                    lang.txt(  "SQLPLUS_BUF" ) + sqlRetBuffer );
      sqlOriginalValues = "N/A";
    }
    
    logger.info(lang.entxt("STOP"));
    return sqlOriginalValues;
    
  }
      
  /**
   * Caches the live value for root; nothing is stored on failure, so the following cache read
   * yields "N/A".
   */
  private void setCachePLSqlValues()
       throws SQLException {
    
    logger.info(lang.entxt("START"));
    
    String systemValues = getPLSqlWarningsFromDB();
    
    if (! systemValues.equals("N/A") ){
       saveToConName( this.conDspName,
                        ContextMapper.getCommonContext( ContextMapper
                                                          .CommonContext
                                                          .beforePlSqlValue ),
                        systemValues );
      }

      logger.info(lang.entxt("STOP"));
  }
  
  /**
   * Returns the cached original for the given display name, or "N/A" when none has been stored.
   */
  private String getOriginalPLSqlWarnings( String conDspName) {
    logger.info( lang.entxt( "START" ) );
    
    Optional<String> sysValues = getFromConName(conDspName, ContextMapper.getCommonContext(
        ContextMapper.CommonContext.beforePlSqlValue));
    if ( sysValues.isPresent() ){
      logger.info(lang.entxt("STOP"));
      return sysValues.get();
    }
    else{
      logger.info(lang.entxt("STOP"));
      return "N/A";
    }
  }
  
  /**
   * Prefers the cached value so that a later pass does not record 'DISABLE:ALL', which this class
   * set itself, as the original.
   */
  private String findOriginalSystemValues()
      throws SQLException{
    
    logger.info(lang.entxt("START"));
    
    String systemValues = getOriginalPLSqlWarnings(this.conDspName);
    if ( systemValues.equals("N/A") )  {
      // Root caches through setCachePLSqlValues and then reads the cache back; other containers
      // query and cache directly. Both end with the same value, or "N/A" on a failed query.
      if (isRoot) {
        
        setCachePLSqlValues();
        systemValues = getOriginalPLSqlWarnings(this.conDspName);
        } 
      else {
        systemValues = getPLSqlWarningsFromDB();
        if (! systemValues.equals("N/A") ){
          saveToConName(this.conDspName, 
              ContextMapper.getCommonContext(ContextMapper.CommonContext.beforePlSqlValue
                  ), systemValues);
        }
      } 
    logger.info(lang.entxt("STOP"));
    
    return systemValues;
    }
    
    logger.info(lang.entxt("STOP"));  
    return systemValues;
  }
  
  private boolean isValueOkay(String OriginalValue){
    if ( OriginalValue.equals(valueOkay) ){
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Example: "ENABLE:ALL, DISABLE:5000" becomes "ENABLE:ALL', 'DISABLE:5000"; ", " has no regex
   * metacharacters and the replacement has no '$' or '\', so both are taken literally.
   */
  private String doStringReplacement(String inputString) {
    return inputString.replaceAll(regexPattern, replaceString);
  }
}
