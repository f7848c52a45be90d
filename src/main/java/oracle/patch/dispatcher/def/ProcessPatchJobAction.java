package oracle.patch.dispatcher.def;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchContext;
import oracle.patch.pojo.PatchJob;
import oracle.patch.pojo.PatchStage;
import oracle.upgrade.autoupgrade.utils.schema.CommonBackBone;

/**
 * The work of one stage of a patch job. It runs its commands in the environment of the source or
 * the target home, and tells the monitors of the job's messages and progress.
 */
public abstract class ProcessPatchJobAction extends CommonBackBone<PatchStage, PatchContext, PatchJob> {

    /**
     * The language text source and the process runner are shared by the subclasses.
     */
    protected final Language lang = Language.getInstance();
    protected final PatchConfig config;
    protected final ExecuteProcess process;

    /**
     * @param config the config of the job's database
     * @param job the job
     * @param jobLogger the job's logger
     * @param selectDB the home whose environment the commands run in
     */
    protected ProcessPatchJobAction(final PatchConfig config, final PatchJob job, final UpgLogger jobLogger,
            final ExecutionEnv.SelectDB selectDB) {
        super(job, jobLogger);
        this.config = config;
        // Built once per action, so every command of the action runs in the environment of the
        // home chosen here.
        this.process = new ExecuteProcess(ExecutionEnv.getEnv(config, selectDB), jobLogger);
    }

    /**
     * Does the work of the stage.
     *
     * @return true when the stage's work is done
     * @throws CommonException when the work fails
     */
    public abstract boolean executePatchStage() throws CommonException;

    /**
     * Takes a line of a command's output as a sign that the job is alive.
     */
    protected void keepJobUpdated(final String line) {
        // The content of the line is not looked at. Any output line counts as a sign of life.
        pulse();
    }
}
