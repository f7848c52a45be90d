/*
 * Fails when a Standard Edition database runs with CLUSTER_DATABASE set to TRUE. It queries
 * v$parameter only for SE editions, and only in the root container or a non-CDB.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 *<PRE>
 *
 * RDBMS Identifier: desupport_rac_on_se
 *
 *</PRE>
 */
@CheckInfo(
          contact     = "owner_c", 
          fixable     = false, 
          lastModified= "02/20/2019")
public class desupport_rac_on_se
extends UpgradeCheck
{
  /**
   * Constructor.
   * @param engine
   */
  public desupport_rac_on_se(ChecksEngine engine)
  {
    super(engine);
    
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Version.V19;
    this.introducedInRelease = Version.V193;
    this.stage    = Stage.PRECHECKS;
    this.severity = Severity.WARNING;
  }
  
  @SuppressWarnings("nls")
  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    // If this is a non-root container, then no checks are necessary.
    boolean isCDB = engine.getConfig().isCdb();
    // In a CDB only the root container is queried; every other container passes immediately.
    if (isCDB && !engine.dbIsRoot(conName))
      return Action.newJavaResult ("SUCCESS");
    
    boolean isRacSEDB; 
    if (engine.getConfig().getDbEdition() == DbEdition.SE)
    {
      List<String> tmp = sql.quickSQL(conName, 
                 "SELECT 1 FROM sys.v$parameter " +
                 "WHERE upper(name) = 'CLUSTER_DATABASE' " +
                 "AND upper(value) = 'TRUE';", false);
      // The flag is set only when quickSQL returns a non-null list with exactly one row, such as
      // one matching v$parameter row. A null result, an empty list or several rows all count as
      // not clustered.
      isRacSEDB = (tmp != null) && (tmp.size() == 1);
    }
    else
      isRacSEDB = false;
    
    // Non-SE editions never reach the query and so always pass.
    if (isRacSEDB)
      return Action.newJavaResult("FAILURE");
    
    return Action.newJavaResult ("SUCCESS"); 
   
  }
  
}
