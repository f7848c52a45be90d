/*
 * Reports SUCCESS when the database is not registered as a clusterware resource and FAILURE when
 * it is. It has INFO severity, is not PDB-compatible and has no fixup, and it runs in the
 * prechecks stage.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * This is a check for Upgrade definition.
 */
@CheckInfo(contact = "USER_A", fixable = false, lastModified = "06/06/24")
public class ahf_compliance extends UpgradeCheck
{
  public ahf_compliance(ChecksEngine engine)
  {
    super(engine);
    PDBCompatible = false;
    fixable = false;
    stage = Stage.PRECHECKS;
    severity = Severity.INFO;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException
  {
    // The outcome depends only on the RAC information; oh and conName are not used.
    if (!uc.getRACInfo().isClusterwareResource()) {
      return Action.newJavaResult("SUCCESS");
    }
    else 
    {
    	return Action.newJavaResult("FAILURE");
    }
  }
}
