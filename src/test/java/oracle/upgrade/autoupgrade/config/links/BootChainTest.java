/*
 * Drives the boot sequence in-process by invoking the main class's non-public String[]
 * constructor, then inspects the UpgradeSettings singleton left behind. Each test builds a
 * database home under the JUnit temporary folder with home() and writes a config with config(). It
 * then calls boot(), which clears the singletons a previous boot left set before booting again.
 * The cases cover an analyze boot with two databases, configs that fail validation, configs built
 * from -config_values and -preupgrade, and writing sample files. The last case runs -auto_config
 * in a child JVM started in the temporary folder, where it writes auto_config.cfg.
 */
package oracle.upgrade.autoupgrade.config.links;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.boot.BootSettings;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeMain;
import oracle.upgrade.autoupgrade.boot.AutoUpgradeOptions;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.autoupgrade.dispatcher.v2.helper.JobDefinitions;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradeSysParameter;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the boot chain of the upgrade utility as the launcher does, against a database home made
 * of the SQL-client stand-in and the database descriptions of src/test/resources/chain.
 */
class BootChainTest {

    /**
     * An instance field, so JUnit gives each test method a fresh folder; the home, config files
     * and log folders all go under it.
     */
    @TempDir
    Path dir;

    /**
     * A home whose orabase prints dir/base and whose client answers for ORCL (a CDB) and DB2.
     */
    private Path home() throws Exception {
        final Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("db"));
        // The source path stubs/dbhome/bin is resolved against the process's working folder, and
        // Files.copy throws if the target exists, so home() is called at most once per test.
        for (final String program : new String[] {"sqlplus", "oracle"}) {
            Files.copy(Paths.get("stubs/dbhome/bin", program), home.resolve("bin").resolve(program));
        }
        // orabase is a shell script echoing dir/base; the analyze test checks that DB2's source
        // base equals that path.
        Files.writeString(home.resolve("bin/orabase"), "#!/bin/sh\necho " + dir.resolve("base") + "\n");
        // Without the execute bit the script could not be started as a program.
        home.resolve("bin/orabase").toFile().setExecutable(true);
        for (final String db : new String[] {"ORCL", "DB2"}) {
            // The JSON descriptions come from the class path under /chain and are copied into
            // home/db under the same names.
            try (InputStream in = getClass().getResourceAsStream("/chain/" + db + ".json")) {
                Files.copy(in, home.resolve("db/" + db + ".json"));
            }
        }
        return home;
    }

    private Path config(final String... lines) throws Exception {
        // Every call overwrites the same test.cfg and returns its path, so each config must be
        // booted before the next one is written, as the faulty-config test does.
        return Files.write(dir.resolve("test.cfg"), List.of(lines));
    }

    /**
     * Builds the utility as main does, up to the end of the boot chain.
     */
    private static UpgradeSettings boot(final String... args) throws Exception {
        // The options factory is installed only while no utility is set, and later boots in the
        // same JVM reuse it.
        if (BootSettings.getOptions().getUtility().isEmpty()) {
            BootSettings.setOptions(AutoUpgradeOptions::new);
        }
        // What one run leaves in the singletons would stop the next.
        Language.reset();
        JobDefinitions.reset();
        KeyStore.reset();
        // The String[] constructor is not public, so it is made accessible before being invoked.
        final Constructor<AutoUpgradeMain> main = AutoUpgradeMain.class.getDeclaredConstructor(String[].class);
        main.setAccessible(true);
        try {
            // Casting to Object passes the array as the single constructor argument instead of
            // spreading its elements as varargs.
            main.newInstance((Object) args);
        } catch (final InvocationTargetException e) {
            // Unwrapping the reflection wrapper lets tests assert on the boot's own exception,
            // such as ConfigurationError or BootStopRequest.
            throw (Exception) e.getCause();
        }
        // The result of the boot is read from the singleton, not from the constructed object.
        return UpgradeSettings.getInstance();
    }

    private static List<String> containers(final UpgradeConfig uc) {
        // Names are kept in list order, so assertions on this list also check the order.
        return uc.getContainerList().stream().map(Container::getName).collect(Collectors.toList());
    }

    @Test
    void analyzeMakesOneEntryPerDatabaseAndTakesTheOptions() throws Exception {
        final Path home = home();
        final Path logs = dir.resolve("logs");
        final Path settingsFile = dir.resolve("settings.cfg");
        // The internal settings template is copied with lsjNoConsoleTimer changed from 30 to 45,
        // so reading 45 back later proves that -settings was applied.
        try (InputStream in = getClass().getResourceAsStream("/resources/autoupgrade/templates/autoupgrade_internal_settings.properties")) {
            Files.writeString(settingsFile, new String(in.readAllBytes()).replace("lsjNoConsoleTimer=30", "lsjNoConsoleTimer=45"));
        }
        // Two entries: upg1 for ORCL and upg2 for DB2; only DB2 gets start_time=+1h, which must
        // come back verbatim.
        final Path cfg = config("global.global_log_dir=" + logs,
                "upg1.sid=ORCL", "upg1.source_home=" + home, "upg1.target_version=21",
                "upg2.sid=DB2", "upg2.source_home=" + home, "upg2.target_version=21", "upg2.start_time=+1h");

        final UpgradeSettings settings = boot("-config", cfg.toString(), "-mode", "analyze", "-settings",
                settingsFile.toString(), "-noconsole", "-silent", "-debug", "-restore_on_fail");

        assertEquals(DeployMode.ANALYZE, settings.getDepMode());
        // There is one config entry per database section; each is found by SID because the order
        // of the list is not asserted.
        assertEquals(2, settings.getConfigEntries().size());
        final UpgradeConfig orcl = settings.getConfigEntries().stream().filter(uc -> uc.getSid().equals("ORCL")).findFirst().get();
        final UpgradeConfig db2 = settings.getConfigEntries().stream().filter(uc -> uc.getSid().equals("DB2")).findFirst().get();
        assertTrue(orcl.isCdb());
        // ORCL's entry is a CDB carrying the root, the seed and PDB1, in that order.
        assertEquals(List.of("CDB$ROOT", "PDB$SEED", "PDB1"), containers(orcl));
        assertFalse(db2.isCdb());
        assertEquals("+1h", db2.getStartTime());
        assertEquals(dir.resolve("base").toString(), db2.getSourceBase());
        // The boot creates a lock file and the main log under cfgtoollogs/upgrade/auto inside the
        // global log folder.
        assertTrue(Files.exists(logs.resolve("cfgtoollogs/upgrade/auto/lock/lock")));
        assertTrue(Files.exists(logs.resolve("cfgtoollogs/upgrade/auto/autoupgrade.log")));
        assertEquals("45", settings.sysParam(UpgradeSysParameter.LSJ_NO_CONSOLE_TIMER));
        // -noconsole turns the console off, and each of -silent, -debug and -restore_on_fail shows
        // up as a flag on the settings.
        assertFalse(settings.isConsole());
        assertTrue(settings.isSilent() && settings.isDebug() && settings.isRestoreOnFail());
    }

    @Test
    void faultyConfigsStopWithTheirMessage() throws Exception {
        final Path home = home();
        // Each run keeps the lock of its log folder, so each has its own.
        final String logDir = "global.global_log_dir=" + dir.resolve("logs");

        // logDir + 1 appends a digit to the path, giving logs1, logs2 and logs3 as separate
        // folders; this entry has source_base but no source_home.
        final Path missing = config(logDir + 1, "upg1.sid=ORCL", "upg1.source_base=" + dir, "upg1.target_version=21");
        ConfigurationError e = assertThrows(ConfigurationError.class, () -> boot("-config", missing.toString(), "-mode", "analyze"));
        assertTrue(e.getMessage().contains("The mandatory parameter upg1.source_home is missing."), e.getMessage());

        // target_hom is not a known parameter, and the error reports it exactly as written.
        final Path unknown = config(logDir + 2, "upg2.sid=ORCL", "upg2.source_home=" + home, "upg2.target_version=21",
                "upg2.target_hom=/u01");
        e = assertThrows(ConfigurationError.class, () -> boot("-config", unknown.toString(), "-mode", "analyze"));
        assertTrue(e.getMessage().contains("Unknown parameter: upg2.target_hom"), e.getMessage());

        // Two bad values in one entry must both appear in the same message, so validation reports
        // every invalid value instead of stopping at the first.
        final Path badValue = config(logDir + 3, "upg3.sid=ORCL", "upg3.source_home=" + home, "upg3.target_version=21",
                "upg3.run_utlrp=maybe", "upg3.start_time=tomorrow");
        e = assertThrows(ConfigurationError.class, () -> boot("-config", badValue.toString(), "-mode", "analyze"));
        assertTrue(e.getMessage().contains("Invalid value of upg3.run_utlrp: maybe")
                && e.getMessage().contains("Invalid value of upg3.start_time: tomorrow"), e.getMessage());
    }

    @Test
    void configValuesAndPreupgradeMakeTheirOwnConfig() throws Exception {
        final Path home = home();
        // -config_values takes comma-separated key=value pairs without an entry prefix, mixed with
        // global keys, and yields a single entry without any -config file.
        UpgradeSettings settings = boot("-config_values", "sid=DB2,source_home=" + home + ",target_version=21,"
                + "global.global_log_dir=" + dir.resolve("values"), "-mode", "analyze");
        assertEquals("DB2", settings.getConfigEntries().get(0).getSid());

        // upgrade mode: the user's target_home is the only one written, so the config is taken and
        // the run stops only because DB2 is not open in upgrade mode
        final Path upgrade = dir.resolve("upgrade");
        final ConfigurationError e = assertThrows(ConfigurationError.class, () -> boot("-config_values",
                "sid=DB2,target_home=" + home + ",target_version=21,global.global_log_dir=" + upgrade, "-mode", "upgrade"));
        assertTrue(e.getMessage().contains("The database DB2 of " + home + " cannot be used"), e.getMessage());
        // The generated .cfg is written into the log folder; its only line mentioning target_home
        // is the user's, under the upg1 prefix.
        try (Stream<Path> files = Files.list(upgrade)) {
            final Path cfg = files.filter(file -> file.toString().endsWith(".cfg")).findFirst().get();
            assertEquals(List.of("upg1.target_home=" + home),
                    Files.readAllLines(cfg).stream().filter(line -> line.contains("target_home")).collect(Collectors.toList()));
        }

        // -preupgrade uses its own keys (oh, dir, inclusion_list) and no -mode; the result is
        // analyze mode, no console, and a classic preupgrade entry limited to PDB1.
        settings = boot("-preupgrade", "sid=ORCL,oh=" + home + ",target_version=21,dir=" + dir.resolve("pre")
                + ",inclusion_list=PDB1");
        final UpgradeConfig orcl = settings.getConfigEntries().get(0);
        assertEquals(DeployMode.ANALYZE, settings.getDepMode());
        assertTrue(orcl.isClassicPreupgrade());
        assertFalse(settings.isConsole());
        assertEquals(List.of("PDB1"), containers(orcl));
    }

    @Test
    void sampleFilesAreWrittenFromTheTemplates() throws Exception {
        final Path sample = dir.resolve("sample.cfg");
        // Writing a sample ends the boot with BootStopRequest instead of returning settings; the
        // unplug argument selects a template with an active target_cdb line and a commented
        // target_pdb_name line.
        assertThrows(BootStopRequest.class, () -> boot("-create_sample_file", "config", sample.toString(), "unplug"));
        final String text = Files.readString(sample);
        // Requiring a line separator before the line proves that upg1.target_cdb starts its own
        // line without a leading #.
        assertTrue(text.contains(System.lineSeparator() + "upg1.target_cdb=CDB2"), text);
        assertTrue(text.contains("#upg1.target_pdb_name.pdb1=PDB1NEW"), text);
        assertTrue(text.contains("global.global_log_dir="), text);
        assertFalse(text.contains("{"), text);

        final Path settings = dir.resolve("settings.cfg");
        // The settings sample takes only the output path.
        assertThrows(BootStopRequest.class, () -> boot("-create_sample_file", "settings", settings.toString()));
        assertTrue(Files.readString(settings).contains("dbUpgradeFatalErrors="));
    }

    @Test
    void autoConfigWritesTheDatabaseOfThisHost() throws Exception {
        final Path home = home();
        // The child runs in another folder, so the class path is made absolute.
        final String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> Paths.get(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        // The child starts in dir, where -auto_config writes auto_config.cfg; standard error is
        // merged into out.txt.
        final ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, AutoUpgradeMain.class.getName(), "-auto_config")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
        // ORACLE_HOME and ORACLE_SID select the database the child writes out, here DB2 of the
        // built home.
        builder.environment().put("ORACLE_HOME", home.toString());
        builder.environment().put("ORACLE_SID", "DB2");
        assertEquals(0, builder.start().waitFor());
        final String text = Files.readString(dir.resolve("auto_config.cfg"));
        assertTrue(text.contains("upg1.sid=DB2") && text.contains("upg1.source_home=" + home), text);
        // The log folder is the orabase output with cfgtoollogs appended after the platform
        // separator.
        assertTrue(text.contains("global.global_log_dir=" + dir.resolve("base") + File.separator + "cfgtoollogs"), text);
    }
}
