/*
 * For sources at 12.1 or later, reports an informational table with each Oracle-maintained owner
 * and the number of invalid objects it owns. The table is built from invalid-object details that
 * the engine already holds for the container. The check is not fixable.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.inv_objs_by_owner_t;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "rroe", fixable = false, lastModified = "03/29/21")
public class invalid_ora_obj_info<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    public invalid_ora_obj_info(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V121;
        this.maxExcVersion = Constants.NONE;
        this.stage = StageMapper.CommonStage.PRECHECKS;
        this.severity = Severity.INFO;
        this.runScope = CommonRunScope.ALL;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        List<String> rows = new ArrayList<>();
        List<inv_objs_by_owner_t> inv_ora_objs_by_owners = engine.getPdbInfo(conName).invalidObjectDetails.inv_ora_objs_by_owners;

        // An empty list still yields one row with the NONE text in both columns, so the table
        // always has at least one row.
        if (inv_ora_objs_by_owners.size() == 0) {
            rows.add(lang.txt("NONE") + "#" + lang.txt("NONE") + "#");
        } else {
            for (inv_objs_by_owner_t invalid_owner : inv_ora_objs_by_owners) {
                // Each row is owner#count# with a trailing '#'. For example, an owner with 5
                // invalid objects gives OWNER#5#.
                rows.add(invalid_owner.owner + "#" + invalid_owner.inv_obj_cnt + "#");
            }
        }

        // The two header columns match the two '#'-separated fields of each row, and '#' is also
        // passed to serializeTable as the separator.
        final String header = "Oracle-Maintained User Name#Number of INVALID Objects";
        return Action.newJavaResult(engine.serializeTable(rows, "#", header));
    }
}
