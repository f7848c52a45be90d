/*
 * Checks that each cluster step runs the srvctl under the home it acts on, with the option of that
 * home's version: -d for the 11.2 source and -db for the 19 target. It also checks that each step
 * leaves its rollback marker in the job's context. Both homes write into one shared calls file, so
 * the file records every call in the order the calls were made. The job sits in the shared
 * AutoUpgradeMain.jobsTable under JOB while a test runs.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.helpers.Utilities;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.UPG1601;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * The cluster steps run srvctl of the home they act on, with the database option of that home's
 * version; here srvctl is a script that records its arguments (and fails for "start").
 */
class RACWorkTest {

    /**
     * Fixed job number that the helper is built with and under which the job is registered in the
     * shared jobs table.
     */
    private static final int JOB = 917;

    @TempDir
    Path tmp;

    /**
     * jobsTable is static and outlives the test, so the entry is removed after each test to keep
     * later tests from finding this job.
     */
    @AfterEach
    void forgetJob() {
        AutoUpgradeMain.jobsTable.remove(JOB);
    }

    private Path home(final String name, final Path calls) throws Exception {
        final Path srvctl = tmp.resolve(name).resolve("bin").resolve("srvctl");
        Files.createDirectories(srvctl.getParent());
        // The script appends all its arguments as one line to the calls file. Its exit status
        // comes from the final test, so only a call whose first argument is start exits non-zero.
        Files.writeString(srvctl, "#!/bin/sh\necho \"$*\" >> '" + calls + "'\n[ \"$1\" != start ]\n");
        Files.setPosixFilePermissions(srvctl, PosixFilePermissions.fromString("rwxr-xr-x"));
        // Two levels up from home/bin/srvctl is the home directory itself, which is what the
        // config expects as a home.
        return srvctl.getParent().getParent();
    }

    @Test
    void srvctlOfEachHomeTakesTheOptionOfItsVersion() throws Exception {
        final Path calls = tmp.resolve("calls.txt");
        final UpgradeConfig uc = new UpgradeConfigBuilder().sid("ORCL1").dbName("ORCL").dbUniqueName("ORCL_A")
                .sourceHome(home("source", calls).toString()).sourceVersion("11.2.0.4.0")
                .targetHome(home("target", calls).toString()).targetVersion("19.3.0.0.0")
                .logDir(tmp.resolve("log").toString()).build();
        final UpgradeJob job = UpgradeJob.newMockInstance(JOB, "ORCL1");
        AutoUpgradeMain.jobsTable.put(JOB, job);
        final DispatcherHelper helper = new DispatcherHelper.DispatcherHelperBuilder().uc(uc)
                .logger(Utilities.getNoLoggingLogger()).job(JOB).build();

        final ShutdownDisableStartRAC source = new ShutdownDisableStartRAC(helper, ExecutionEnv.SelectDB.SOURCE);
        source.action();
        // Though called on the source step, this call lands third in the file as "stop database
        // -db", the option of the 19 target home.
        source.stopTargetRac();
        assertEquals(List.of("stop database -d ORCL_A", "disable database -d ORCL_A", "stop database -db ORCL_A"),
                Files.readAllLines(calls));
        assertTrue(job.getJobContext(RollBackList.RAC_STOPPED_SOURCE.name()).isPresent());

        // a failed srvctl fails the step, after the registration moved to the target home
        assertThrows(UPG1601.class, () -> new StartupRACTarget(helper, ExecutionEnv.SelectDB.TARGET).action());
        assertEquals(Set.of("upgrade database -db ORCL_A -oraclehome " + uc.getTargetHome(),
                "enable database -db ORCL_A", "start database -db ORCL_A"),
                Set.copyOf(Files.readAllLines(calls).subList(3, 6)));
        assertTrue(job.getJobContext(RollBackList.RAC_META_UPGRADE.name()).isPresent());
    }
}
