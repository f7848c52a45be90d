/*
 * Reports, for one container, a table of owners and their invalid object counts. The data comes
 * from the container details the engine already holds via getPdbInfo; no query is run here.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.dbinspector.tools.inv_objs_by_owner_t;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Number of invalid objects owned by users
 * other than SYS.
 */
@CheckInfo(
           contact = "cmlim",
           fixable = false,
           lastModified = "03/29/21")
public class invalid_all_obj_info extends UpgradeCheck {

  /**
   * @param engine ChecksEngine class instance
   */
  public invalid_all_obj_info(ChecksEngine engine) {
    super(engine);
    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Constants.NONE;
    this.maxExcVersion = Version.V121;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.INFO;
  }

  /**
   * For each root and PDB verify invalid objects
   */
  @Override
  public Action checkCode(String oh, String conName) {

    List<String> rows = new ArrayList<>();

    List<inv_objs_by_owner_t> inv_usr_objs_by_owners = engine.getPdbInfo(conName).invalidObjectDetails.inv_usr_objs_by_owners;
    // An empty list still yields one row, with the localized NONE text in both columns, so the
    // table always has a row.
    if (inv_usr_objs_by_owners.size() == 0) {
      rows.add(lang.txt("NONE") + "#" + lang.txt("NONE") + "#");
    } else {
      for (inv_objs_by_owner_t invalid_owner : inv_usr_objs_by_owners) {
        // Each row ends with a # after the count, e.g. owner HR with 3 invalid objects gives
        // HR#3#.
        rows.add(invalid_owner.owner + "#" + invalid_owner.inv_obj_cnt + "#");
      }
    }
    // The header uses the same # separator as the rows, as serializeTable is told.
    String header = "User Name#Number of INVALID Objects";

    return Action.newJavaResult(engine.serializeTable(rows, "#", header));
  }
}
