package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.proc.ProcExecutor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1601;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Base of the cluster steps of a job: they run the service-control tool (srvctl) of the source or
 * the target home on the database and keep what they changed in the job, so a restore knows
 * where the database stands.
 */
public abstract class RACWork extends BackBone {

    protected final Language lang = Language.getInstance();
    protected final DispatcherHelper dispatcherHelper;
    protected final ExecutionEnv.SelectDB selectDB;
    protected final UpgradeConfig uc;

    protected RACWork(final DispatcherHelper dispatcherHelper, final ExecutionEnv.SelectDB selectDB) {
        // The job must already be in AutoUpgradeMain.jobsTable under this id when the step is
        // built.
        super(AutoUpgradeMain.jobsTable.get(dispatcherHelper.getJobId()), dispatcherHelper.getLogger());
        this.dispatcherHelper = dispatcherHelper;
        this.selectDB = selectDB;
        this.uc = dispatcherHelper.getUc();
    }

    public abstract void action() throws AutoUpgException;

    /**
     * Runs srvctl of the given home with the arguments, where "DB" stands for the database option
     * of the home's version followed by the unique name of the database (for example
     * {@code stop database DB} gives {@code srvctl stop database -db ORCL}).
     *
     * @return the output of srvctl
     * @throws UPG1601 when srvctl fails
     */
    protected String srvctl(final ExecutionEnv.SelectDB home, final String... arguments) throws AutoUpgException {
        // Any home other than SOURCE counts as the target, both for the version and for the srvctl
        // path.
        final boolean source = home == ExecutionEnv.SelectDB.SOURCE;
        final String version = source ? uc.getSourceVersion() : uc.getTargetVersion();
        final List<String> command = new ArrayList<>();
        command.add(Paths.get(source ? uc.getSourceHome() : uc.getTargetHome(), "bin",
                Constants.IS_WINDOWS ? "srvctl.bat" : "srvctl").toString());
        for (final String argument : arguments) {
            // Only an argument exactly equal to "DB" expands, into two elements, so a literal "DB"
            // cannot be passed through. A home whose major version is 11 gets "-d ORCL"; any other
            // version gets "-db ORCL".
            if (argument.equals("DB")) {
                command.addAll(Arrays.asList(Utilities.getMajorVersion(version) == 11 ? "-d" : "-db", uc.getDbUniqueName()));
            } else {
                command.add(argument);
            }
        }
        logger.info(lang.entxt("RAC_COMMAND", command));
        // A failed run raises UPG1601, built from the output.
        return ProcExecutor.execProcess(command, "", UPG1601::new, null, dispatcherHelper, home, true);
    }
}
