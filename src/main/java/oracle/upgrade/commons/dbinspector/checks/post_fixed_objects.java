/*
 * Post-upgrade recommendation that returns a PL/SQL block printing a version string followed by a
 * guide name. The printed line always ends in a guide name, so it is never SUCCESS and the check
 * always reports.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Post-upgrade inspection check that always produces its recommendation,
 * naming the documentation that fits the database version.
 *
 *
 */

@CheckInfo( contact = "jdoe", fixable = false , lastModified = "11/21/18" )
public class post_fixed_objects extends UpgradeCheck {
  public post_fixed_objects(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Constants.NONE;
    this.introducedInRelease = Version.V122;
    this.stage = Stage.POSTCHECKS;
    this.severity = Severity.RECOMMEND;
  }

  @Override
  public Action checkCode( String oh, String conName ) {
    String checkCode =
      engine.assemble(
        "DECLARE",
        "doc_name              VARCHAR2(80) := '';",
        "BEGIN",
        "-- this CHECK always fails... it always produces the recommendations.",
        "",
        "   doc_name := 'DB_VERSION_3_DOTS';",
        "",
        "   IF ('DB_VERSION_1_DOT' = '11.2') THEN",
        "     doc_name := doc_name || ' Oracle Database Performance Tuning Guide';",
        "   ELSIF ('DB_VERSION_1_DOT' = '12.1' OR 'DB_VERSION_3_DOTS' = '12.2.0.1') THEN",
        "     doc_name := doc_name || ' Oracle Database SQL Tuning Guide';",
        "   ELSE",
        "     doc_name := doc_name || ' Oracle Database Upgrade Guide';",
        "   END IF;",
        "   DBMS_OUTPUT.PUT_LINE(doc_name);",
        "END;",
        "/");
    return Action.newPlSqlAction( checkCode );
  }
}
