/*
 * Checks, for RAC rolling patching of the target home, that each patch under the target home's
 * inventory/oneoffs directory declares online_rac_installable as true. The constructor sets
 * severity from the RAC rolling option. checkCode then resolves the oneoffs directory, finds each
 * patch's etc/config/inventory.xml through isTargetInventoryXml, and tests each file with
 * isOnlineRacInstallableTrue. buildPatchRow turns failing files into table rows, and createTable
 * turns setup problems into a one-row ISSUE table. Only a run where every found file passes
 * records rac_rolling_ready as YES in the job context.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.xml.XmlUtilities;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.RacRollingOptions;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.RunScope;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

import org.w3c.dom.Document;

/**
 * Ensures database home patches inventory points to ONLINE_RAC_INSTALLABLE=true
 * for RAC rolling patching candidates.
 */
@CheckInfo(contact = "jdoe", fixable = false,
        lastModified = "12/15/25")
public final class au_rac_rolling_patching_ready extends UpgradeCheck {

    /**
     * Element read from each inventory.xml; its trimmed text must equal true, ignoring case, for
     * the patch to pass.
     */
    private static final String ONLINE_RAC_INSTALLABLE_TAG = "online_rac_installable";
    /**
     * Element whose text names a patch in the failure table; when it is absent, the patch's
     * directory name under oneoffs is used instead.
     */
    private static final String PATCH_DESCRIPTION = "patch_description";

    public au_rac_rolling_patching_ready(ChecksEngine engine) {
        super(engine);
        PDBCompatible = false;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        stage = Stage.PRECHECKS;

        //Severity is ERROR by default, except if the RAC Rolling option is used in FORCE OR AUTO mode.
        if (uc.getRacRollingOption() == RacRollingOptions.FORCE || uc.getRacRollingOption() == RacRollingOptions.AUTO) {
            // FORCE or AUTO lowers a failing result to a warning; any other option keeps ERROR,
            // though DISABLED then skips the check entirely in isPrecheckRequired.
            severity = Severity.WARNING;
            logger.info(lang.entxt("RRR_FORCE_AUTO_MODE", uc.getRacRollingOption()));
        } else {
            severity = Severity.ERROR;
        }

        runScope = RunScope.DATAPATCH;
    }

    @Override
    public Action checkCode(String oh, String conName) {
        logger.info(lang.entxt("START"));
        try {
            // Returns SUCCESS without touching the file system when the run applies no release
            // update, and again below when RAC rolling is DISABLED.
            if (!uc.isRunRu() ) {
                return Action.newJavaResult("SUCCESS");
            }
            if (!isPrecheckRequired()) {
                return Action.newJavaResult("SUCCESS");
            }

            final Path oneOffsDir = resolveOneOffsDir();

            // A null directory means the target home is unset or N/A; the result is a one-row
            // ISSUE table instead of SUCCESS, so the check does not pass.
            if (oneOffsDir == null) {
                String table = createTable(lang.entxt("RRR_INVALID_TGT_HOME"));
                return Action.newJavaResult(table);
            }

            if (!Files.exists(oneOffsDir) || !Files.isDirectory(oneOffsDir)) {
                String table = createTable(lang.entxt("RRR_ONEOFFS_DIR_NOT_FOUND", oneOffsDir));
                return Action.newJavaResult(table);
            }

            // Depth counts from oneoffs, so four levels reach
            // oneoffs/<patch>/etc/config/inventory.xml exactly; an inventory.xml nested any deeper
            // is never visited.
            int MAX_DEPTH = 4;
            AtomicBoolean foundAny = new AtomicBoolean(false);

            try (Stream<Path> stream = Files.find(oneOffsDir, MAX_DEPTH, this::isTargetInventoryXml) ) {
                final List<Path> foundPaths = stream.collect(Collectors.toList());
                logger.info(lang.entxt("LOG_ONE_VALUE", foundPaths));
                foundAny.set(!foundPaths.isEmpty());

                // An existing oneoffs directory with no matching inventory.xml is reported as an
                // issue, not taken as success.
                if (!foundAny.get()) {
                    String table = createTable(lang.entxt("RRR_NO_INVENTORY_XML", oneOffsDir));
                    return Action.newJavaResult(table);
                }

                // Each file is parsed here and, if it fails, parsed again in buildPatchRow; a file
                // that cannot be read or parsed counts as failing.
                final List<Path> failing = foundPaths.stream()
                        .filter(p -> !isOnlineRacInstallableTrue(p))
                        .collect(Collectors.toList());

                if (!failing.isEmpty()) {
                    final List<String> rows = new ArrayList<>();
                    for (Path p : failing) {
                        rows.add(buildPatchRow(p));
                    }
                    // The header uses DELIMITER_CHAR so its two columns line up with the name and
                    // id that buildPatchRow joins with the same character.
                    final String header = "Patch Name" + DELIMITER_CHAR + "Patch ID";
                    String table = engine.serializeTable(rows, DELIMITER_CHAR, header);
                    logger.info(lang.entxt("LOG_ONE_VALUE", table));
                    return Action.newJavaResult(table);
                }
                // Reached only when every found inventory.xml reports true, so no issue or failure
                // path sets this flag.
                addJobContext(ContextValues.rac_rolling_ready, "YES");
                return Action.newJavaResult("SUCCESS");

            } catch (IOException e) {
                String table = createTable(lang.entxt("RRR_SCAN_ERROR", oneOffsDir));
                logger.error(lang.entxt("RRR_SCAN_ERROR", oneOffsDir), e);
                return Action.newJavaResult(table);
            }
        } finally {
            logger.info(lang.entxt("STOP"));
        }
    }

    private boolean isPrecheckRequired() {
        logger.info(lang.entxt("START"));
        if (uc.getRacRollingOption() == RacRollingOptions.DISABLED) {
            logger.info(lang.entxt("RRR_SKIPPING"));
            return false;
        }
        logger.info(lang.entxt("RRR_REQUIRED"));
        logger.info(lang.entxt("STOP"));
        return true;
    }

    private Path resolveOneOffsDir() {
        // Use target home from UC; null if target is not set or N/A
        String th = uc.getTargetHome();
        if (th == null || th.equals("N/A")) {
            return null;
        }
        // For a target home <home> this yields <home>/inventory/oneoffs, normalized so that . and
        // .. segments are removed.
        return Paths.get(th).resolve("inventory").resolve("oneoffs").normalize();
    }

    /**
     * Matches: <any>/etc/config/inventory.xml
     */
    private boolean isTargetInventoryXml(Path path, BasicFileAttributes attrs) {
        if (path == null || !attrs.isRegularFile()) {
            return false;
        }
        if (!"inventory.xml".equals(path.getFileName().toString())) {
            return false;
        }
        final Path configDir = path.getParent();
        final Path etcDir = (configDir != null) ? configDir.getParent() : null;
        if (configDir == null || etcDir == null) {
            return false;
        }
        // For <patch>/etc/config/inventory.xml the parent is config and the grandparent is etc, so
        // it matches; <patch>/config/inventory.xml fails because its grandparent is the patch
        // directory.
        return "config".equals(configDir.getFileName().toString()) && "etc".equals(etcDir.getFileName().toString());
    }

    /**
     * Returns true only when the tag exists and its trimmed text equals true ignoring case, so
     * TRUE or " true " pass while yes or false fail. A missing tag, an unreadable file or a parse
     * error all yield false, with a log entry.
     */
    private boolean isOnlineRacInstallableTrue(Path inventoryXmPath) {
        try (InputStream in = Files.newInputStream(inventoryXmPath)) {
            Document doc = XmlUtilities.loadXml(in);

            Optional<String> onlineRacInstallable = XmlUtilities.getNodeValue(doc, ONLINE_RAC_INSTALLABLE_TAG);
            if (!onlineRacInstallable.isPresent()) {
                logger.warn(lang.entxt("RRR_XML_TAG_MISSING", ONLINE_RAC_INSTALLABLE_TAG,inventoryXmPath));
                return false;
            }
            return "true".equalsIgnoreCase(onlineRacInstallable.get().trim());
        } catch (Exception e) {
            logger.error(lang.entxt("RRR_XML_PARSE_FAIL", inventoryXmPath), e);
            return false;
        }
    }

    /**
     * Walks three levels up from inventory.xml. isTargetInventoryXml has already ensured that the
     * config and etc parents exist, and the search root lies above etc.
     */
    private Path resolvePatchRoot(Path inventoryXml) {
        logger.info(lang.entxt("START"));
        try {
            final Path configDir = inventoryXml.getParent(); // etc/config
            final Path etcDir = configDir.getParent();       // etc
            return etcDir.getParent();                       // patch root under oneoffs
        } finally {
            logger.info(lang.entxt("STOP"));
        }
    }

    /**
     * Joins name and id with DELIMITER_CHAR. The name comes from patch_description, or else the
     * patch directory name; the id comes from the number attribute of patch_id, or else N/A. If
     * the file cannot be read, the row is DELIMITER_CHAR alone, leaving both columns empty.
     */
    private String buildPatchRow(Path inventoryXml) {
        try (InputStream in = Files.newInputStream(inventoryXml)) {
            Document doc = XmlUtilities.loadXml(in);

            Optional<String> name = XmlUtilities.getNodeValue(doc, PATCH_DESCRIPTION);
            Optional<String> id = XmlUtilities.getAttribute(doc, "patch_id", "number");

            String patchName = name.orElse(resolvePatchRoot(inventoryXml).getFileName().toString());
            String patchId = id.orElse("N/A");
            return patchName + DELIMITER_CHAR + patchId;
        } catch (Exception e) {
            logger.warn(lang.entxt("RRR_XML_PARSE_FAIL", inventoryXml), e);
            return DELIMITER_CHAR; //Unknown patch name || Unknown Patch id
        }
    }

    /**
     * Wraps a single message as a one-row table under the ISSUE header, separated by # instead of
     * DELIMITER_CHAR.
     */
    private String createTable(String msg) {
        final List<String> rows = new ArrayList<>();
        rows.add(msg);
        final String header = "ISSUE";
        String table = engine.serializeTable(rows, "#", header);
        logger.info(lang.entxt("LOG_ONE_VALUE", table));
        return table;
    }
}
