/*
 * Builds a ChecksEngine per test over a temporary Oracle home and then runs the purge_recyclebin
 * and invalid_objects_exist checks against it. The home's bin folder links to the programs under
 * stubs/dbhome/bin. Its db folder holds a JSON description named after the SID, filled from the
 * noncdb.json template. Before creating the engine, the helper resets and sets boot options, loads
 * default language resources, builds an UpgradeConfig and StateUtils for PRECHECKS, and loads
 * steady data. Boot options are static, so they are reset after every test as well.
 */
package oracle.upgrade.commons.dbinspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.commons.boot.BootSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.Directory;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.pojos.DbCpu;
import oracle.commonx.pojos.pojos.DbEdition;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeOptions;
import oracle.upgrade.autoupgrade.utils.dbstate.StateUtils;
import oracle.upgrade.commons.dbinspector.checks.invalid_objects_exist;
import oracle.upgrade.commons.dbinspector.checks.purge_recyclebin;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs checks through the engine against the database stand-in: a healthy database passes them,
 * a broken one breaks their rules.
 */
class ChecksEngineTest {

    /**
     * A fresh directory per test; it serves as the home's parent, the log dir, TEMP_DIR and all
     * four engine folders, so tests never share files.
     */
    @TempDir
    Path tmp;

    @AfterEach
    void reset() {
        BootSettings.resetOptions();
    }

    /**
     * The engine of a non-CDB the stand-in describes, its steady data loaded.
     *
     * @param recyclebin what the recycle bin check prints
     * @param invalid the rows of invalid objects by owner
     */
    private ChecksEngine engine(String sid, String recyclebin, String invalid) throws Exception {
        // Layout the checks expect: home/bin for the programs and home/db for the database
        // description.
        Path home = tmp.resolve("home");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("db"));
        for (String program : new String[] {"sqlplus", "oracle"}) {
            // Absolute link targets keep the links valid from inside the temporary directory; this
            // needs a file system that supports symbolic links.
            Files.createSymbolicLink(home.resolve("bin").resolve(program), Paths.get("stubs/dbhome/bin", program).toAbsolutePath());
        }
        // noncdb.json is read from this class's package on the class path.
        String description = new String(getClass().getResourceAsStream("noncdb.json").readAllBytes(), StandardCharsets.UTF_8);
        // For example, with sid BROKEN this writes home/db/BROKEN.json with @RECYCLEBIN@ replaced
        // by "5" and @INVALID@ by the quoted row "SYS:_:3".
        Files.write(home.resolve("db").resolve(sid + ".json"),
            description.replace("@RECYCLEBIN@", recyclebin).replace("@INVALID@", invalid).getBytes(StandardCharsets.UTF_8));
        // Clearing the options first matters because setOptions runs here, before the @AfterEach
        // reset of any earlier engine call.
        BootSettings.resetOptions();
        BootSettings.setOptions(AutoUpgradeOptions::new);
        Language.getInstanceWithDefaultResources();
        UpgradeConfig uc = new UpgradeConfigBuilder().sid(sid).dbName(sid).logDir(tmp.toString())
            .sourceHome(home.toString()).targetHome(home.toString()).sourceVersion("12.2.0.1.0").targetVersion("19.0.0")
            // as the boot chain makes it: a non-CDB upgraded in place has no container in its config
            .cpu(new DbCpu(2, 1)).dbEdition(DbEdition.EE).patches(MultimapLinkedList.create()).build();
        // Registering TEMP_DIR makes the config's temporary folder the test's own directory.
        uc.addPath(Directory.TEMP_DIR, tmp);
        UpgLogger logger = Utilities.getNoLoggingLogger();
        StateUtils dbiUtils = StateUtils.newInstance(UpgradeJob.newMockInstance(1, sid), uc, Stage.PRECHECKS, logger);
        SteadyData<UpgradeConfig, Stage> steadyData = new SteadyData<>(uc, Stage.PRECHECKS, logger);
        // Steady data must be loaded into the context before the engine is created from it.
        dbiUtils.loadSteadyDataContext(steadyData);
        return ChecksEngine.newInstance(uc, steadyData, Stage.PRECHECKS, dbiUtils, tmp, tmp, tmp, tmp, logger);
    }

    @Test
    void healthyDatabasePassesTheChecks() throws Exception {
        // "SUCCESS" as the recycle bin output and an empty list of invalid rows make both checks
        // pass.
        ChecksEngine engine = engine("HEALTHY", "SUCCESS", "");
        assertTrue(new purge_recyclebin(engine).presentInDb(tmp.toString(), "HEALTHY").isSuccessful());
        assertTrue(new invalid_objects_exist<>(engine).presentInDb(tmp.toString(), "HEALTHY").isSuccessful());
    }

    @Test
    void brokenDatabaseBreaksTheRules() throws Exception {
        // The recycle bin reports 5 objects, and a single owner row for SYS carries 3 invalid
        // objects, as the assertions below read back.
        ChecksEngine engine = engine("BROKEN", "5", "\"SYS:_:3\"");
        ResultGear<Stage> recyclebin = new purge_recyclebin(engine).presentInDb(tmp.toString(), "BROKEN");
        // Asserting both flags false separates a check that ran and found a broken rule from one
        // that could not run at all.
        assertFalse(recyclebin.isSuccessful() || recyclebin.isExecutionError());
        assertEquals("The recycle bin holds 5 objects.", recyclebin.getCheckResult().getBrokenRule().getText());
        ResultGear<Stage> invalid = new invalid_objects_exist<>(engine).presentInDb(tmp.toString(), "BROKEN");
        assertFalse(invalid.isSuccessful() || invalid.isExecutionError());
        // startsWith is used because the message continues past its first sentence; the release
        // shown is the source version set in the config.
        assertTrue(invalid.getCheckResult().getBrokenRule().getText().startsWith("This database of release 12.2.0.1.0 has 3 invalid objects."));
    }
}
