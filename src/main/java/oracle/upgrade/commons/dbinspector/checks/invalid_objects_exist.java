/*
 * Decides during prechecks whether a container holds invalid objects, and recompiles them as its
 * fixup. checkCode reads the per-owner invalid counts that the engine has already gathered for the
 * container and sums them. It then either reports success or builds a '#'-joined result holding
 * the source version, the count, a recompilation hint and a script path. fixUpCode hands the work
 * to CallCompile and turns a failed status or an SQL error into COM124.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.BootSettings;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commons.utils.errors.COM124;
import oracle.commons.utils.errors.CommonException;
import oracle.upgrade.autoupgrade.dbupgrade.CallCompile;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RootOrder;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.inv_objs_by_owner_t;
import oracle.upgrade.commons.pojos.Action;

@CheckInfo(contact = "jdoe", fixable = true, lastModified = "1/16/2019")
public class invalid_objects_exist<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

    /**
     * Sets the check up as a warning-level precheck with no version bounds (Constants.NONE on both
     * ends). It is valid in PDBs, fixable, has weight 125 and uses run scope ALL.
     */
    public invalid_objects_exist(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        this.PDBCompatible = true;
        this.fixable = true;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = StageMapper.CommonStage.PRECHECKS;
        this.severity = Severity.WARNING;
        this.rootOrder = RootOrder.ROOTORDER;
        this.weight = 125;
        this.skipFixupIfPreviouslySuccessful = true;
        this.alwaysRunFixup = true;
        this.runScope = CommonRunScope.ALL;
    }

    /**
     * Counts the invalid objects of the container. If there are any, reports
     * the source version, the count, the recompilation message (serial when
     * job_queue_processes is at most 1, parallel otherwise) and the script to
     * run, joined by '#'.
     */
    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        int invalidObjCount = 0;
        List<inv_objs_by_owner_t> inv_objs_by_owners;

        // Sources below 12.1 use the per-owner list of user objects, and 12.1 and later use the
        // list of Oracle-maintained objects. A cmpVersions result of -1 marks the source as the
        // lower version.
        if (Utilities.cmpVersions(this.config.getSourceVersion(), Version.V121) == -1) {
            inv_objs_by_owners = engine.getPdbInfo(conName).invalidObjectDetails.inv_usr_objs_by_owners;
        } else {
            inv_objs_by_owners = engine.getPdbInfo(conName).invalidObjectDetails.inv_ora_objs_by_owners;
        }
        // Adds inv_obj_cnt over all owners. For example, owners with 2 and 5 invalid objects give
        // 7, and an empty list leaves the count at 0.
        if (inv_objs_by_owners.size() > 0) {
            for (inv_objs_by_owner_t invalid_owner : inv_objs_by_owners) {
                invalidObjCount += invalid_owner.inv_obj_cnt;
            }
        }
        if (invalidObjCount == 0) {
            return Action.newJavaResult("SUCCESS");
        } else {
            String current_job_queue_processes = engine.getParameterValue("job_queue_processes");
            String msg_job;
            
            // Single quotes are stripped before parsing, so both '1' and 1 read as 1 and pick the
            // serial message, and so does 0. A null value, or any value above 1 such as 4, falls
            // to the parallel message, which gets the raw value.
            if (current_job_queue_processes != null && Integer.parseInt(current_job_queue_processes.replace("'", "")) <= 1) {
                msg_job = lang.txt("UTLRP_SERIALLY", current_job_queue_processes, BootSettings.utilityName.get());
            } else {
                msg_job = lang.txt("UTLRP_PARALLEL", current_job_queue_processes);
            }
            // Sources below version 23 are pointed at utlrp.sql, and 23 and later at utlprpom.sql.
            boolean isVersionLowerThan23c = Utilities.cmpVersions(this.config.getSourceVersion(), Version.V23) == -1;
            String scriptPath = isVersionLowerThan23c ?
                "$ORACLE_HOME/rdbms/admin/utlrp.sql" : "$ORACLE_HOME/rdbms/admin/utlprpom.sql";
            
            // Field order is version, count, message, script. For example, 7 invalid objects on a
            // source below 23 give version#7#message#$ORACLE_HOME/rdbms/admin/utlrp.sql.
            return Action.newJavaResult(String.join("#",this.config.getSourceVersion(),String.valueOf(invalidObjCount),msg_job,scriptPath));
        }
    }

    /**
     * Try to recompile the invalid objects of the container.
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws CommonException {
        // When run is false nothing is compiled, and only an empty fix action comes back.
        if (!run) {
            return Action.newJavaFix();
        }

        CallCompile<?, ?, ?, ?> callCompile = null;

        // CallCompile gets the job, the config, the engine's current stage, the container, the SQL
        // helper and the logger, and it does the recompilation itself.
        callCompile = new CallCompile<>(this.getJob(), this.config, engine.getStage(), conName, this.sql,this.logger);
        try {
            int compileStatus = callCompile.doCompilations();
            // A status of 1 counts as failure and any other status falls through to success.
            // Locale.ENGLISH keeps the upper-cased class name independent of the default locale.
            if (compileStatus == 1) {
                throw new COM124(this.getClass().getName().toUpperCase(Locale.ENGLISH), conName);
            }
        } catch (SQLException se) {
            logger.warn(se.getMessage(), se);
            throw new COM124(se, this.getClass().getName().toUpperCase(Locale.ENGLISH), conName);
        }

        return Action.newJavaFix();
    }

}
