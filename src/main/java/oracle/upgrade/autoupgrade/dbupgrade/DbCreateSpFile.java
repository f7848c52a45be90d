/*
 * Creates a server parameter file (SPFILE) for an upgraded database from the after-upgrade PFILE
 * kept in the temp directory. fromPfile drives the work: it builds the init file path under the
 * target home and reads any spfile entry from it. When no entry is found it uses a default path
 * under the target home. It then runs one CREATE SPFILE statement through ExecuteSql and scores
 * the output with CheckForErrors. On failure a coded error string is built, and in the finally
 * block that string is put on the shared queue for the caller.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.commonx.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.AppContext;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class DbCreateSpFile
{

  private final String containerName;
  private final String targetHome;
  private final String sid;

  private final String tmpDir;
  /**
   * Built from the temp directory, the AFTER_UPGRADE file name prefix and the SID, plus ".ora"; it
   * is the PFILE every CREATE SPFILE statement reads from.
   */
  private final String afterUpgradePfile;           // Not Null
  private final String dbName;

  /**
   * Holds the raw SQL output of the last createSpFile call so that checkStatus can add it to the
   * failure message.
   */
  private String sqlRetBuffer = "" ;
  /**
   * Stays null on success; checkStatus or the IOException handler sets it, and fromPfile's finally
   * block posts any non-null value to the queue.
   */
  private String exceptionString = null;
  
  /*
   * Messages
   */

  public final static String STARTMSG = AppContext.lang.entxt("START"); 
  /**
   * These constants are read from AppContext.lang when the class is first initialized, so the
   * language context must be ready before this class is first used.
   */
  public final static String STOPMSG = AppContext.lang.entxt("STOP"); 
  public final static String BEGINMSG = AppContext.lang.entxt("BEGIN"); 
  public final static String ENDMSG = AppContext.lang.entxt("END"); 

  /*
   * Injections
   */
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final ExecuteSql executeSql;
  private final CheckForErrors checkForErrors;
  private final BlockingQueue<String> queue;

  // Constructors
  // 
  public DbCreateSpFile(UpgradeConfig upgCfg, UpgLogger logger
                        , ExecuteSql executeSql
                        , CheckForErrors checkForErrors, BlockingQueue<String> queue )
  {
    this.upgCfg = upgCfg;
    this.logger = logger;
    this.executeSql = executeSql;
    this.checkForErrors = checkForErrors;
    this.queue = queue;

    // The statement runs in CDB$ROOT for a container database; for a non-CDB, null is passed as
    // the container to both ExecuteSql and CheckForErrors.
    if (upgCfg.isCdb())
       this.containerName = "CDB$ROOT";
    else
       this.containerName = null;

    this.targetHome = upgCfg.getTargetHome();
    this.sid = upgCfg.getSID();
    this.tmpDir = (upgCfg.path(Directories.TEMP_DIR.name()));

    this.afterUpgradePfile =
                   this.tmpDir + Constants.FILE_SEP
                   + PFileScope.AFTER_UPGRADE.getFileNamePrefix()
                   + this.sid + ".ora";

    // Lowercased once here and used only in the failure messages.
    this.dbName = upgCfg.getDbName().toLowerCase(); 

  }



  // Methods
  /*
   * 
   * name: fromPfile
   * 
   * - Execution 1. get the name locations of the spfile declared in pfile 2.
   * create SPFILE
   */

  public int fromPfile()  throws AutoUpgException
  {
    int retStat = 0;
    Path initFile = null;
    String spLocation = null;


    logger.info(STARTMSG);
    logger.info(BEGINMSG + AppContext.lang.entxt("CREATE_SP"));

    try
    {
      // Each step feeds the next: path, then the declared location or null, then a non-null
      // location, then the SQL status, so the order cannot change.
      initFile = this.getInitFilePath();
      spLocation = this.getSpFileLocation(initFile);
      spLocation = getDefaultSpFileLocation(spLocation);
      retStat = this.createSpFile( spLocation);
      // Must follow createSpFile, because it reads the sqlRetBuffer that call filled.
      this.checkStatus(retStat);
    }
    catch (IOException e)
    {
       // A read failure on the init file ends here with status 1, and no SQL is run.
       retStat = 1;
      logger.info( AppContext.lang.entxt("CREATE_SP_FAIL")
                  ,  AppContext.lang.txt("CREATE_SP_FAIL"));
      String msgeng =   AppContext.lang.entxt("IOEXCEPTION_ERROR") 
                        + e.getMessage();
      String msgloc = AppContext.lang.txt("IOEXCEPTION_ERROR");
      logger.error(msgeng, e, msgloc);
      this.exceptionString = Constants.ERROR1407 + "#"
                             + AppContext.lang.txt("CREATE_SP_FAIL")   + " "
                             + this.dbName 
                             + " " + msgloc
                             + e.getMessage();
    }
    finally
    {
      logger.info(ENDMSG + AppContext.lang.entxt("CREATE_SP"));
      logger.info(STOPMSG );
      // BlockingQueue.put may wait for space; if interrupted, the AutoUpgException thrown from
      // finally replaces the normal return.
      if (this.exceptionString != null)
          try
          {
            this.queue.put(this.exceptionString);
          }
          catch (InterruptedException ee)
          {
            throw new AutoUpgException(this.exceptionString + " " + ee.getMessage());
          }
    }


    // Zero on success; otherwise 1 for an I/O error or the non-zero code from checkBuf.
    return retStat;
  }

/*
 * 
 * name: getInitFilePath 
 *  retrieves the  path + name of the init file in the target home.
 */
private Path getInitFilePath()
{
  Path initFile = null;

  logger.info(STARTMSG);
  // For example, SID ORCL gives <targetHome>/dbs/initORCL.ora, or
  // <targetHome>\database\initORCL.ora on Windows.
  if (Constants.IS_WINDOWS)
    initFile = Paths.get( targetHome, "database", "init" + this.sid + ".ora" );
  else
    initFile = Paths.get( targetHome, "dbs", "init" + this.sid + ".ora" );

  logger.info(STOPMSG );

  return  initFile;
}


/*
 * 
 * name: getDefaultSpFileLocation 
 *  - retrieves the  path + name of the "Default SPFILE LOCATION" when there was not any spfile before the upgrade
 */
private String getDefaultSpFileLocation( String spLocation )
{
  String spRetLocation = spLocation;

  logger.info(STARTMSG);

  // Used only when the init file was unreadable or had no line starting with "spfile".
  if ( spRetLocation == null)
    if (Constants.IS_WINDOWS)
        spRetLocation = this.targetHome +
                                     Constants.FILE_SEP + "database"
                                     + Constants.FILE_SEP  + "spfile" 
                                     + this.sid + ".ora";
    else
        spRetLocation = this.targetHome +
                                       Constants.FILE_SEP + "dbs"
                                       + Constants.FILE_SEP  + "spfile" 
                                       + this.sid + ".ora";

  logger.info(STOPMSG );

  return spRetLocation;
}


/*
 * 
 * name: getSpFileLocation
 * 
 * - Retrieves the spfile location declared in the init file,
 * or null when the init file is not readable or declares none.
 */
private String getSpFileLocation(Path initFile) throws IOException
{
   String spFileLocation = null;
   String currentLine = null;

   logger.info(STARTMSG);

  // Returns null without opening the file, so the caller falls back to the default location.
  if ( ! Files.isReadable(initFile) )
  {
    logger.info(  AppContext.lang.entxt("FILE_NOT_READABLE", initFile)
                 , AppContext.lang.txt("FILE_NOT_READABLE", initFile) );
    logger.info(STOPMSG );
    return spFileLocation;
  }


  BufferedReader reader = Files.newBufferedReader( initFile
                                            , Charset.forName("UTF-8") );

  while((currentLine = reader.readLine()) != null)
  {
    // Case-sensitive and anchored at column 0, so "SPFILE=" or an indented entry is skipped. With
    // source home /u01/src, the line spfile='/u01/src/dbs/spfileORCL.ora' yields
    // /u01/tgt/dbs/spfileORCL.ora for target /u01/tgt.
    if (currentLine.startsWith("spfile")) 
      {
       // Everything after the first '=' is kept, without surrounding spaces or quotes; with no '=',
       // indexOf gives -1 and the whole line is kept.
       spFileLocation = currentLine.substring(currentLine.indexOf("=")+1).trim()
                                   .replaceAll("^['\"]|['\"]$", "");
       // point the spfile at the target home instead of the source home
       spFileLocation = spFileLocation.replace(upgCfg.getSourceHome(), targetHome); 
       break;
      }
  }
  logger.info(STOPMSG );
  return spFileLocation;
} 



/*
 * 
 * name: createSPFile
 * 
 * @Return- processExitStatus
 */

  private int createSpFile(String spLocation)
  {
    // The text goes into the statement as it is, e.g. CREATE SPFILE='/u01/tgt/dbs/spfileORCL.ora'
    // FROM  PFILE='<tmp>/<prefix>ORCL.ora';
    String createSPSqlCmd =       "CREATE SPFILE='" 
                                 + spLocation 
                                 + "' FROM  PFILE='"
                                 + this.afterUpgradePfile + "';\n";
    ArrayList<String> sqlCommands = new ArrayList<>();
    int retStat = 0;

    logger.info(STARTMSG);

    sqlCommands.add( createSPSqlCmd );

    // The output is kept in the field so it can be logged here and quoted by checkStatus.
    this.sqlRetBuffer = this.executeSql.doSqlCmds( sqlCommands, containerName, null, true);

    if (this.sqlRetBuffer != null && this.sqlRetBuffer.length() > 0)  
       logger.info( AppContext.lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);

    // The status comes from scanning the output, not from the process exit code.
    retStat = this.checkForErrors.checkBuf(this.containerName, this.sqlRetBuffer);
    logger.info(STOPMSG);
    return retStat;
  }


  private void checkStatus(int retStat)
  {
    logger.info(STARTMSG);
    if ( retStat != 0 )
    {
      logger.error(  AppContext.lang.entxt("CREATE_SP_FAIL") 
                     , AppContext.lang.txt("CREATE_SP_FAIL"));
      // Message layout: ERROR1407 code, "#", localized failure text, database name, then the SQL
      // output.
      this.exceptionString = Constants.ERROR1407 + "#"
                             + AppContext.lang.txt("CREATE_SP_FAIL")  +  " "
                             + this.dbName
                             + " " + this.sqlRetBuffer;
    }
    else
      logger.info(AppContext.lang.entxt("CREATE_SP_SUCCEED")
                  , AppContext.lang.txt("CREATE_SP_SUCCEED") );
    logger.info(STOPMSG);
  }

} // class
