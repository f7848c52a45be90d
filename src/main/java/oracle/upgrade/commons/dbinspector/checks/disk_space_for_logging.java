/*
 * Estimates how much log space all configured upgrade entries need and compares that with the
 * usable space on each disk, warning when any falls short. For each config entry it charges a
 * fixed global-log allowance to the parent of the global log base, and a per-database amount to
 * the entry's log directory and that directory's parent. Totals collect in two maps: allDirs holds
 * every charged directory, and deviceDirs holds only the parent directories, which serve as
 * per-device estimates. Each short deviceDirs entry becomes a '#'-separated row in the failure
 * table, and both maps are logged. A package-private hook swaps in settings and forces a small
 * usable-space figure.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.upgrade.autoupgrade.config.UpgradeSettings;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.Unit;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Ensures that there is sufficient disk space for upgrade and pre/post/fixups
 * log file(s) for the various database(s) we are planning to upgrade
 * NOTE: 30M per PDB for replay upgrades, 90M per PDB for classic upgrades and per CDB root or non-CDB, and 5M per global log entry.
 */
@CheckInfo(
        contact = "devtwo",
        fixable = false,
        lastModified = "11/16/22")
public class disk_space_for_logging extends UpgradeCheck {

    private final Language lang = Language.getInstance();
    /**
     * When true, both loops use a fixed 4,000,000 bytes of usable space, so every directory
     * needing more than that reports a shortfall.
     */
    private boolean isFailure = false;
    /**
     * While null, checkCode fills it from the shared UpgradeSettings instance, and the value is
     * kept for later calls on this object.
     */
    private UpgradeSettings settings = null;

    public disk_space_for_logging(ChecksEngine engine) {
        super (engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;
        severity = Severity.WARNING;
        runScope = RunScope.AUTOUPGRADE;
    }

    //Testing method.
    void setForceTestingFailure(boolean isFailure, UpgradeSettings settings){
        this.isFailure = isFailure;
        this.settings = settings;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        // Typical global log entry size.
        long globalLogSizeBytes = 5_000_000L;
        // Typical log size using the classic method.
        long classicUpgradeSizeBytes = 90_000_000L;
        // Typical log size using the PDB replay method.
        long replayUpgradeSizeBytes = 30_000_000L;

        Map<String, Long> allDirs = new HashMap<>();
        Map<String, Long> deviceDirs = new HashMap<>();
        List<String> needMoreSpace = new ArrayList<>();

        long parentSize1 = 0L;
        long pdbLogSize = classicUpgradeSizeBytes;
        long globalLogSize = 0L;
        boolean isClassicUpg = false;
        boolean isReplayUpg = false;

        if (settings == null) {
            settings = UpgradeSettings.getInstance();
        }

        Path globalLogDevice = Paths.get(settings.getGlobalLogsBase());
        for (UpgradeConfig upgCfg : settings.getConfigEntries()) {
            // type of upgrade we are using
            isClassicUpg = !upgCfg.isReplay();
            // Replay sizing applies only when the entry uses replay and targets 21 or later. For
            // example, a replay entry to 19 still charges 90,000,000 bytes per PDB.
            isReplayUpg = UpgradeUtilities.cmpVersions(upgCfg.getTargetVersion(), Version.V21, 0) >= 0;
            pdbLogSize = isReplayUpg && !isClassicUpg ? replayUpgradeSizeBytes : classicUpgradeSizeBytes;
            // The parent dir is the root plus the top most directory; on Windows it is the root (drive) only.
            Path localLogDevice = Paths.get(upgCfg.getLogDir());
            Path globalRootDir = globalLogDevice.getRoot();
            String gRootDir = globalRootDir == null ? "" : globalRootDir.toString();
            Iterator globalLogDeviceIt = globalLogDevice.iterator();
            // The parent key is the root joined to the first path element, so /u01/app/logs gives
            // /u01. On Windows the root alone is used, so C:\logs gives C:\. A relative path has
            // no root and keeps just its first element.
            String globalParentDir = globalLogDeviceIt.hasNext() ? gRootDir + globalLogDeviceIt.next().toString() : gRootDir + "";
            String globalParentWinDir = globalRootDir == null ? globalParentDir : gRootDir;
            Path localRootDir = localLogDevice.getRoot();
            String lRootDir = localRootDir == null ? "" : localRootDir.toString();
            Iterator localLogDeviceIt = localLogDevice.iterator();
            String localParentDir = localLogDeviceIt.hasNext() ? lRootDir + localLogDeviceIt.next().toString() : lRootDir + "";
            String localParentWinDir = localRootDir == null ? localParentDir : lRootDir;
            String gParentDir = Constants.IS_WINDOWS ? globalParentWinDir : globalParentDir;
            String lParentDir = Constants.IS_WINDOWS ? localParentWinDir : localParentDir;
            long rootOrNonCdbSize = classicUpgradeSizeBytes;

            // Accumulates 5,000,000 bytes per entry, for example 15,000,000 for three entries; the
            // total is charged to the global base path after the loop.
            globalLogSize = globalLogSize + globalLogSizeBytes;

            // A zero lookup means the key has no charge yet, so put and replace behave the same
            // here. Both maps take their total from allDirs, so a parent shared by global and
            // local logs accumulates both charges.
            long globalCurrentSize = allDirs.getOrDefault(gParentDir, 0L);
            // This map is used for determining the space needed per disk / partition
            if (globalCurrentSize == 0L) {
                allDirs.put(gParentDir, globalLogSizeBytes);
                deviceDirs.put(gParentDir, globalLogSizeBytes);
            } else {
                allDirs.replace(gParentDir, globalCurrentSize + globalLogSizeBytes);
                deviceDirs.replace(gParentDir, globalCurrentSize + globalLogSizeBytes);
            }


            // This is read after the global charge, so when the local parent equals the global
            // parent it already includes this entry's 5,000,000 bytes.
            long parentCurrentSize = allDirs.getOrDefault(lParentDir, 0L);

            if (upgCfg.isCdb()) {
                // root size plus the per-PDB size for each PDB
                if (upgCfg.getPdbList().size() > 0) {
                    long currentSize = allDirs.getOrDefault(upgCfg.getLogDir(), 0L);
                    // Example: a root plus three classic PDBs needs 90,000,000 + 3 × 90,000,000 =
                    // 360,000,000 bytes. That is added to whatever earlier entries charged to the
                    // same log directory.
                    long pdbLogSize1 = currentSize + rootOrNonCdbSize + (upgCfg.getPdbList().size() * pdbLogSize);
                    if (currentSize == 0L) {
                        allDirs.put(upgCfg.getLogDir(), pdbLogSize1);
                    } else {
                        allDirs.replace(upgCfg.getLogDir(), pdbLogSize1);
                    }
                    // This map is used for determining the space needed per disk / partition
                    parentSize1 = pdbLogSize1 + parentCurrentSize;
                    if (parentCurrentSize == 0L) {
                        allDirs.put(lParentDir, parentSize1);
                        deviceDirs.put(lParentDir, parentSize1);
                    } else {
                        allDirs.replace(lParentDir, parentSize1);
                        deviceDirs.replace(lParentDir, parentSize1);
                    }
                }
            } else {
                // non-CDB
                allDirs.put(upgCfg.getLogDir(), rootOrNonCdbSize);
                parentSize1 = rootOrNonCdbSize + parentCurrentSize;

                //there is only one entry here associated with the parentDir
                if (parentCurrentSize == 0L) {
                    allDirs.put(lParentDir, parentSize1);
                    deviceDirs.put(lParentDir, parentSize1);
                } else {
                    allDirs.replace(lParentDir, parentSize1);
                    // This map is used for determining the space needed per disk / partition
                    deviceDirs.put(lParentDir, parentSize1);
                }
            }
        }

        // The global base path itself is charged only when no value exists for that exact string.
        // A base that coincides with a parent key keeps the parent's accumulated value.
        long globalCurrentSize = allDirs.getOrDefault(settings.getGlobalLogsBase(), 0L);
        if (globalCurrentSize == 0L) {
            allDirs.put(settings.getGlobalLogsBase(), globalLogSize);
        }
        long additionalOrRemainingSpace;
        long usableSpace;
        // Only shortfalls in deviceDirs produce failure rows; the per-directory totals in allDirs
        // are logged but never fail the check.
        for (Map.Entry<String, Long> dev: deviceDirs.entrySet()) {
            char sign;
            if (isFailure) {
                //override to ensure all test cases will issue a failure.
                usableSpace = 4_000_000L;
            } else {
                usableSpace = Utilities.getUsableSpace(engine.getConfig(), dev.getKey(), logger);
            }
            if (usableSpace < dev.getValue()) {
                // Example: 4,000,000 usable against 95,000,000 required gives 91,000,000
                // additional bytes. All three values appear in MB with two decimals.
                additionalOrRemainingSpace = dev.getValue() - usableSpace;
                needMoreSpace.add(String.format("%.2f#%.2f#%.2f#%s",
                        engine.convertUnits(Unit.Bytes, usableSpace, Unit.MB),
                        engine.convertUnits(Unit.Bytes, dev.getValue(), Unit.MB),
                        engine.convertUnits(Unit.Bytes, additionalOrRemainingSpace, Unit.MB),
                        dev.getKey()));
                // The sign tells the log message whether the last figure is a shortfall ('-') or
                // spare space ('+').
                sign = '-';
            } else {
                additionalOrRemainingSpace = usableSpace - dev.getValue();
                sign = '+';
            }

            logger.info(lang.entxt("CHK_DISK_SPACE_FOR_LOGGING",
                    Double.toString(engine.convertUnits(Unit.Bytes, usableSpace, Unit.MB)),
                    Double.toString(engine.convertUnits(Unit.Bytes, dev.getValue(), Unit.MB)), sign,
                    Double.toString(engine.convertUnits(Unit.Bytes, additionalOrRemainingSpace, Unit.MB)),
                    dev.getKey()));
        }

        // log the space info for every log directory
        for (Map.Entry<String, Long> me: allDirs.entrySet()) {
            char sign;
            if (isFailure) {
                usableSpace = 4_000_000L;
            } else {
                usableSpace = Utilities.getUsableSpace(engine.getConfig(), me.getKey(), logger);
            }
            if (usableSpace < me.getValue()) {
                additionalOrRemainingSpace = me.getValue() - usableSpace;
                sign = '-';
            } else {
                additionalOrRemainingSpace = usableSpace - me.getValue();
                sign = '+';
            }

            logger.info(lang.entxt("CHK_DISK_SPACE_FOR_LOGGING",
                    Double.toString(engine.convertUnits(Unit.Bytes, usableSpace, Unit.MB)),
                    Double.toString(engine.convertUnits(Unit.Bytes, me.getValue(), Unit.MB)), sign,
                    Double.toString(engine.convertUnits(Unit.Bytes, additionalOrRemainingSpace, Unit.MB)),
                    me.getKey()));
        }

        // Any shortfall returns the table headed Usable, Required, Additional and Log Directory.
        // An empty config list leaves deviceDirs empty and yields SUCCESS.
        return needMoreSpace.isEmpty() ? Action.newJavaResult("SUCCESS") :
                Action.newJavaResult(engine.serializeTable(
                        needMoreSpace,
                        "#",
                        "Usable#Required#Additional#Log Directory"));
    }
}
