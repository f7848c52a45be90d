/*
 * Builds every database entry's configuration once, on the first execution, and simply passes
 * control on in later runs. For each prefix in the gear's builder map, it gathers the missing
 * required parameters. It then runs every validator in VALIDATORS against that entry's value and
 * sets the prefix, name and Oracle bases. When the deploy mode needs a database and the entry is
 * still clean, it also queries the database. Errors are collected per prefix and judged all
 * together, then unused properties are warned about, and the next link runs.
 */
package oracle.patch.config.links.links;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.config.CommonConfigParameters;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.PatchConfigParameters;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.config.validators.AlwaysPass;
import oracle.patch.config.validators.CustomEnvValidation;
import oracle.patch.config.validators.DirectoryValidator;
import oracle.patch.config.validators.EnumValidation;
import oracle.patch.config.validators.FileExists;
import oracle.patch.config.validators.PatchApplyValidation;
import oracle.patch.config.validators.YesOrNo;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.PatchMethod;
import oracle.upgrade.autoupgrade.config.SourceDBValidator;

/**
 * Fills the builder of each database entry: each value of the config file through the validator
 * of its parameter, and, in the modes that work on a database, what the database tells about
 * itself. The errors of all entries are told together. Runs only on the first execution.
 */
public class PatchConfigAssembler extends CLILink<PatchSettingsGear> {

    private final Language lang = Language.getInstance();

    /**
     * The parameters the patch utility reads and the validator of each.
     */
    private static final Map<ConfigParameter, ValidationSupplier<?>> VALIDATORS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so the validators run per entry in this order,
        // which is also the order of that entry's messages. Each supplier receives a function such
        // as b -> b::sid, which binds the setter to the entry's builder only when validation
        // succeeds.
        VALIDATORS.put(CommonConfigParameters.sid, AlwaysPass.newSupplier(b -> b::sid));
        VALIDATORS.put(CommonConfigParameters.sourceHome, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::sourceHome));
        VALIDATORS.put(CommonConfigParameters.sourceTnsAdminDir, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::sourceTnsAdminDir));
        VALIDATORS.put(CommonConfigParameters.targetHome, DirectoryValidator.newWritableSupplier(b -> b::targetHome));
        VALIDATORS.put(CommonConfigParameters.logsDirectory, DirectoryValidator.newCreateDirectorySupplier(b -> b::logDir));
        VALIDATORS.put(PatchConfigParameters.folder, DirectoryValidator.newExistsIfDefinedSupplier(b -> b::folder));
        VALIDATORS.put(CommonConfigParameters.patch, PatchApplyValidation.newSupplier(b -> b::patchApplyMap));
        VALIDATORS.put(CommonConfigParameters.download, YesOrNo.newSupplier(b -> b::download));
        VALIDATORS.put(CommonConfigParameters.restoration, YesOrNo.newSupplier(b -> b::restoration));
        VALIDATORS.put(PatchConfigParameters.dbAvailability, EnumValidation.newSupplier(DbAvailability.class, b -> b::dbAvailability, false));
        VALIDATORS.put(PatchConfigParameters.method, EnumValidation.newSupplier(PatchMethod.class, b -> b::patchMethod, false));
        VALIDATORS.put(CommonConfigParameters.startTime, AlwaysPass.newSupplier(b -> b::startTime));
        VALIDATORS.put(CommonConfigParameters.env, CustomEnvValidation.newSupplier(b -> b::customEnv));
        VALIDATORS.put(CommonConfigParameters.checkList, FileExists.newSupplier(b -> b::checkListFile));
        VALIDATORS.put(CommonConfigParameters.rmanCatalogConnectString, AlwaysPass.newSupplier(b -> b::rmanCatalogConnectString));
    }

    @Override
    public void process(final PatchSettingsGear gear) {
        final UpgLogger logger = gear.getLogger();
        // A later execution reuses the builders from the first one: nothing is read or validated
        // again.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }
        final FileParser parser = gear.getConfigFileParser();
        // A HashMap keyed by prefix, so the entries carry no particular order when they reach
        // evaluateErrors.
        final Map<String, List<String>> errors = new HashMap<>();
        gear.getBuilderMap().forEach((prefix, builder) -> {
            // The missing-parameter messages start the entry's list, so they come before any
            // validator failure. A failing validator returns {English, user language}, and only
            // failure[1] is kept.
            final List<String> entryErrors = CommonConfigUtils.findMissingParameters(gear, prefix);
            // Without log_dir the jobs log under the global log folder.
            VALIDATORS.forEach((param, validator) -> validator
                    .get(CommonConfigUtils.getValue(parser, param, prefix)
                            .orElse(param == CommonConfigParameters.logsDirectory ? gear.getGlobalLogsBase() : "N/A"),
                        prefix, param.getLocalKey(prefix))
                    .validateAndBuild(builder)
                    .ifPresent(failure -> entryErrors.add(failure[1])));
            // These are set after the validators. dbName takes the SID here, and craftDatabase
            // replaces it with the unique name when the database answers.
            builder.prefix(prefix)
                    .dbName(CommonConfigUtils.getValue(parser, CommonConfigParameters.sid, prefix).orElse("N/A"))
                    .sourceBase(CommonConfigUtils.getOracleBaseValue(parser, prefix, CommonConfigParameters.sourceHome,
                            CommonConfigParameters.sourceBase, logger))
                    .targetBase(CommonConfigUtils.getOracleBaseValue(parser, prefix, CommonConfigParameters.targetHome,
                            PatchConfigParameters.targetBase, logger));
            // The database is contacted only for an entry without errors, and only in deploy modes
            // that need one. A misconfigured entry therefore never opens a connection.
            if (entryErrors.isEmpty() && gear.getDeployMode().databaseRequired()) {
                craftDatabase(gear, prefix, builder, entryErrors);
            }
            // Only entries with at least one error get a key, so an empty map means every entry
            // passed.
            if (!entryErrors.isEmpty()) {
                errors.put(prefix, entryErrors);
            }
        });
        // All entries are judged in one call, so one bad entry does not hide the errors of the
        // entries after it.
        CommonConfigUtils.evaluateErrors(errors, logger);
        parser.getProperties().printWarningForUnusedProperties(logger);
        // The next link runs after the errors have been judged.
        nextLink(gear);
    }

    /**
     * What the database of the entry tells about itself: its name and version, whether it is a
     * CDB, its containers and the patches of each.
     */
    private void craftDatabase(final PatchSettingsGear gear, final String prefix, final PatchConfigBuilder builder,
            final List<String> errors) {
        // Any parameter that is not set reads as "N/A" below.
        final FileParser parser = gear.getConfigFileParser();
        final String sid = CommonConfigUtils.getValue(parser, CommonConfigParameters.sid, prefix).orElse("N/A");
        final String home = CommonConfigUtils.getValue(parser, CommonConfigParameters.sourceHome, prefix).orElse("N/A");
        final SourceDBValidator db = new SourceDBValidator(home, sid,
                CommonConfigUtils.getOracleBaseValue(parser, prefix, CommonConfigParameters.sourceHome,
                        CommonConfigParameters.sourceBase, gear.getLogger()),
                CommonConfigUtils.getValue(parser, CommonConfigParameters.sourceTnsAdminDir, prefix).orElse("N/A"),
                CommonConfigUtils.getValue(parser, CommonConfigParameters.sourceLdapAdminDir, prefix).orElse("N/A"),
                gear, false, null);
        // If the database is down, one error is added and the method stops. The builder keeps what
        // process set, with dbName still the SID.
        if (!db.getDBUp()) {
            errors.add(lang.txt("RSV_DB_NOT_AVAILABLE", sid, home, prefix));
            return;
        }
        final String version = db.findDBVersion();
        // A version of "N/A" means the version query failed, so the CDB query is skipped. For
        // example, version "N/A" gives UCV_VERSION_QUERY_ERR, while version "19.0.0" with a null
        // CDB answer gives UCV_CDB_QUERY_ERR.
        final String cdbValue = version.equals("N/A") ? null : db.findCDBValue(version);
        if (cdbValue == null) {
            errors.add(lang.txt(version.equals("N/A") ? "UCV_VERSION_QUERY_ERR" : "UCV_CDB_QUERY_ERR", sid));
            return;
        }
        // Only "YES", in any case, marks a CDB. Any other answer, such as "NO", leaves containers
        // and pdbs empty.
        final boolean cdb = cdbValue.equalsIgnoreCase("YES");
        final List<Container> containers = new ArrayList<>();
        List<Container> pdbs = List.of();
        if (cdb) {
            pdbs = db.generateInclusionList("N/A", version, null, false);
            // A null list means the PDBs could not be read and is an error. An empty list is
            // accepted, leaving only the CDB root.
            if (pdbs == null) {
                errors.add(lang.txt("RSV_NO_CONTAINERS", sid, prefix));
                return;
            }
            // The CDB root goes first and the PDBs follow in their list order.
            containers.add(Constants.CDBROOT_CONTAINER);
            containers.addAll(pdbs);
        }
        // An absent role becomes null. The patch lookup gets pdbs without the root, while the
        // database gets containers with the root.
        builder.dbName(db.getDbUniqueName())
                .instanceName(db.findInstanceName())
                .database(version, cdb, containers, db.findDBCompatible(), db.getDbEdition(version), db.findCpuInfo(),
                        db.findDbRole().orElse(null))
                .patches(db.findPatchInfo(pdbs, cdb, version, false));
    }
}
