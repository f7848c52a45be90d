/*
 * Fails the precheck when SYS owns a USER$ object with a non-null link name, unless patch 29213893
 * is present in the target home. The count query decides whether the patch matters at all. Only a
 * nonzero count leads on to the target-home and patch checks.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.ChecksUtils;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "devowner_b", fixable = false, lastModified = "10/27/21")
public class patch_29213893_needed extends UpgradeCheck {

   public patch_29213893_needed(ChecksEngine engine) {
      super(engine);
      PDBCompatible = true;
      fixable = false;
      minIncVersion = Version.V11204;
      maxExcVersion = Version.V19;
      introducedInRelease = Version.V12201;
      removedInRelease = Version.V21;
      stage = Stage.PRECHECKS;
      severity = Severity.ERROR;
   }

   @Override
   public Action checkCode(String oh, String conName) throws SQLException {
     String query =  "SELECT count(*) FROM sys.obj$ " + 
           "WHERE owner# = (select user# from sys.user$ where name = 'SYS') " + 
           "and name='USER$' " + 
           "and linkname is not null;";
     
     // The count comes back as text; a result that is not an integer makes parseInt throw
     // NumberFormatException.
     int queryResult =  Integer.parseInt(sql.simpleQuery(conName,query));
     if(queryResult == 0) 
       return Action.newJavaResult("SUCCESS");
     
     String targetHome = uc.getTargetHome(); 
     // Without a usable target home the patch cannot be looked for, so the check reports FAILURE
     // rather than SUCCESS.
     if(targetHome.equals("N/A") || !Files.exists(Paths.get(targetHome)))
       return Action.newJavaResult("FAILURE");
     
     // The final outcome is decided by ChecksUtils.verifyTargetPatch alone.
     boolean isPatchInTarget = ChecksUtils.verifyTargetPatch("29213893", uc, logger);
     return isPatchInTarget ? Action.newJavaResult("SUCCESS") : Action.newJavaResult("FAILURE");
      
   }

}
