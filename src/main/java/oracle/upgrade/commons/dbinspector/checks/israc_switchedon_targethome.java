/*
 * Flags cluster nodes whose target-home library archive lacks the kcsm.o member, the object that
 * marks RAC as switched on. checkCode acts only for in-place upgrades off Windows when the source
 * cluster is a clusterware resource. For each source node it calls runArCommand, which lists the
 * members of TARGET_HOME/rdbms/lib/libknlopt.a with ar, and it collects the host names whose
 * listing has no kcsm.o. The result is those host names in list form, or SUCCESS when none are
 * missing or the check does not apply.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.pojos.Action;

/**
 * Checks whether the kcsm.o object file (RAC switched on) is present in TARGET_HOME/rdbms/lib/libknlopt.a
 * for every node of the source cluster. Not run on Windows.
 */
@CheckInfo(contact = "rnorth", fixable = false, lastModified = "02/23/21")
public class israc_switchedon_targethome<
        CONFIG extends CommonConfig,
        STAGE extends Enum<STAGE> & StageMethods,
        CONTEXT extends Enum<CONTEXT>,
        JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG,STAGE,CONTEXT,JOB> {

    /**
     * An ERROR-level precheck with no lower or upper version bound, limited to the AUTOPATCH run
     * scope, with PDBCompatible set to false.
     */
    public israc_switchedon_targethome(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
        super(engine);
        PDBCompatible=false;
        fixable=false;
        minIncVersion=Constants.NONE;
        maxExcVersion=Constants.NONE;
        stage=StageMapper.CommonStage.PRECHECKS;
        severity=Severity.ERROR;
        runScope = CommonRunScope.AUTOPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) {


        // All three conditions must hold; otherwise control falls through to the SUCCESS return at
        // the end.
        if (engine.getWorkOption().isInPlaceUpgrade() &&
                !Constants.IS_WINDOWS &&
                engine.getConfig().getSourceCluster().isClusterwareResource()) {
            List<String> hostnames = new ArrayList<>();
            engine.getConfig().getSourceCluster().getNodes().iterator().forEachRemaining(c -> {
                        // runArCommand takes no node argument and reads only the target home. Its
                        // empty result on any failure counts as kcsm.o being missing, so that node
                        // is flagged.
                        String isRACSwitcherOn = runArCommand(logger);
                        boolean enabled = true;
                        if (!isRACSwitcherOn.contains("kcsm.o")) {
                            hostnames.add(c.getHostName());
                            enabled = false;
                        }
                        logger.info(lang.txt("RAC_ENABLED", c.getHostName(), enabled));
                        logger.info(lang.entxt("RAC_ENABLED", c.getHostName(), enabled));
                    }
            );
            // For example, if kcsm.o is missing on node1 and node2, List.toString gives the result
            // [node1, node2].
            if (hostnames.size() > 0) {
                return Action.newJavaResult(hostnames.toString());
            } else {
                return Action.newJavaResult("SUCCESS");
            }
        }
            return Action.newJavaResult("SUCCESS");
   }

    private String runArCommand(UpgLogger logger){
        String targetHome=config.getTargetHome();
        // Outside deploy mode, a target home of N/A or a path that does not exist yields an empty
        // listing without running ar. In deploy mode the command runs regardless.
        if ((targetHome.equals("N/A") || !Files.exists(Paths.get(targetHome))) && !Settings.getInstance().getDepMode().isDeploy()){
            return "";
        }else{
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(config.getTargetHome());
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
            List<String> commands = commandString();
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("RUNNING_CMD", commands));
            ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(commands, null, null, false);
            // A failed run or empty output is logged with the error code and also becomes an empty
            // listing.
            if (!pResult.wasSuccessful() || pResult.hadNoOutput()){
                logger.error(lang.txt("ERROR_RAC_ENABLED", commands, pResult.getErrorCode()));
                logger.error(lang.entxt("ERROR_RAC_ENABLED", commands, pResult.getErrorCode()));
                return "";
            }else{
                logger.debug(lang.txt("OUTPUT_COMMAND", pResult.getRawOutput()));
                logger.info(lang.entxt("END"));
                return pResult.getRawOutput().trim();
            }
        }
    }

    private List<String> commandString(){
        // On AIX, -X32_64 lets ar accept both 32-bit and 64-bit members; -t prints only the member
        // names of the archive.
        if (Constants.IS_AIX){
            return Arrays.asList("/usr/bin/ar", "-X32_64","-t", this.config.getTargetHome()+"/rdbms/lib/libknlopt.a");
        }else{
            return Arrays.asList("/usr/bin/ar", "-t", this.config.getTargetHome()+"/rdbms/lib/libknlopt.a");
        }
    }

}
