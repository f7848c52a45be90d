package oracle.upgrade.autoupgrade.config.links.incList;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Works out, for one config entry, the database to connect to (its SID and home, on the source or
 * the target side), checks that it is up, and stores its version, CDB flag and containers in the
 * builder. Each mode has its own resolution in {@link #resolve()}.
 */
public abstract class Resolvable {
    protected final Language lang = Language.getInstance();
    protected final String prefix;
    protected final UpgradeSettingsGear gear;
    protected final UpgradeConfigBuilder builder;
    protected final UpgLogger logger;
    protected final FileParser parser;
    protected final boolean isDeploy;
    /**
     * Set by {@link #validateDBAvailability()}, and kept in the gear for the later links.
     */
    protected UpgradeSourceDBValidator dbValidator = null;
    private final String sidKey;
    private final boolean useSource;

    protected Resolvable(final String prefix, final UpgradeSettingsGear gear, final UpgradeConfigBuilder builder,
            final boolean useSource) {
        this(prefix, gear, builder, UpgradeConfigParameters.sid.getLocalKey(prefix), useSource);
    }

    /**
     * @param sidKey the config key naming the database to connect to
     * @param useSource true to reach it from the source home, false from the target home
     */
    protected Resolvable(final String prefix, final UpgradeSettingsGear gear, final UpgradeConfigBuilder builder,
            final String sidKey, final boolean useSource) {
        this.prefix = prefix;
        this.gear = gear;
        this.builder = builder;
        this.sidKey = sidKey;
        this.useSource = useSource;
        this.logger = gear.getLogger();
        this.parser = gear.getConfigFileParser();
        final DeployMode deployMode = gear.getDeployMode();
        // A missing mode counts as not a deploy.
        this.isDeploy = deployMode != null && deployMode.isDeploy();
    }

    public abstract void resolve();

    protected String getSid() {
        // Read by raw key because the key may name the target CDB instead of the SID.
        return parser.getOrDefault(sidKey, "N/A");
    }

    private ConfigParameter side(final ConfigParameter source, final ConfigParameter target) {
        return useSource ? source : target;
    }

    protected String getOracleHome() {
        return UpgradeConfigUtils.getValueOrDefault(parser,
                side(UpgradeConfigParameters.sourceHome, UpgradeConfigParameters.targetHome), prefix, "N/A");
    }

    private String getValue(final ConfigParameter param) {
        return UpgradeConfigUtils.getValueOrDefault(parser, param, prefix, "N/A");
    }

    /**
     * The database must be named and its home must be a folder.
     */
    protected void validateSidAndHome() {
        final String sid = getSid();
        if (sid.equals("N/A")) {
            logger.errorBoth("RSV_NO_SID", sidKey);
            throw new ConfigurationError(lang.txt("RSV_NO_SID", sidKey));
        }
        final ConfigParameter homeParam = side(UpgradeConfigParameters.sourceHome, UpgradeConfigParameters.targetHome);
        // An unset home gets its own message, before the folder check.
        if (getOracleHome().equals("N/A")) {
            throw new ConfigurationError(lang.txt("USP_MISSING_PARAM", homeParam.getLocalKey(prefix)));
        }
        if (!Utilities.validateDirectory(getOracleHome(), homeParam.getLocalKey(prefix), logger)) {
            throw new ConfigurationError(lang.txt("RSV_INVALID_HOME", homeParam.getLocalKey(prefix), getOracleHome()));
        }
    }

    /**
     * The TNS and LDAP admin folders of the side in use, when given, must exist.
     */
    protected void validateAdminDirs() {
        final ConfigParameter tns = side(UpgradeConfigParameters.sourceTnsAdminDir, UpgradeConfigParameters.targetTnsAdminDir);
        final ConfigParameter ldap = side(UpgradeConfigParameters.sourceLdapAdminDir, UpgradeConfigParameters.targetLdapAdminDir);
        // The parameter name, not its local key, is used. The prefix is joined to it in the
        // messages.
        validateAdminDir(getValue(tns), tns.getName(), !useSource);
        validateAdminDir(getValue(ldap), ldap.getName(), !useSource);
    }

    /**
     * @param dir the folder, "N/A" when not given
     * @param name the parameter it comes from
     * @param target whether it belongs to the target home, for the log
     */
    protected void validateAdminDir(final String dir, final String name, final boolean target) {
        logger.debug("validating " + (target ? "target " : "source ") + name + " [" + prefix + "]: " + dir);
        // An unset folder is skipped; a given one must be an existing directory.
        if (!dir.equals("N/A") && !Files.isDirectory(Paths.get(dir))) {
            logger.errorBoth("RSV_INVALID_DIR", prefix + "." + name, dir);
            throw new ConfigurationError(lang.txt("RSV_INVALID_DIR", prefix + "." + name, dir));
        }
    }

    /**
     * Connects to the database and fails when it is not in a state the mode can work with.
     */
    protected void validateDBAvailability() {
        final String sid = getSid();
        final String oracleHome = getOracleHome();
        // A full initialisation without a database link.
        dbValidator = new UpgradeSourceDBValidator(oracleHome, sid,
                gear.getOracleBaseOrElse(prefix, side(UpgradeConfigParameters.sourceBase, UpgradeConfigParameters.targetBase)),
                getValue(side(UpgradeConfigParameters.sourceTnsAdminDir, UpgradeConfigParameters.targetTnsAdminDir)),
                getValue(side(UpgradeConfigParameters.sourceLdapAdminDir, UpgradeConfigParameters.targetLdapAdminDir)),
                gear, false, null);
        gear.addValidatorToMap(prefix, dbValidator);
        // Only this check stops resolution; later links find the validator through the gear.
        if (!dbValidator.getDBUp()) {
            throw new ConfigurationError(lang.txt("RSV_DB_NOT_AVAILABLE", sid, oracleHome, prefix));
        }
    }

    /**
     * @throws ConfigurationError when the version or the CDB flag cannot be read
     */
    protected boolean findCDBValue(final String dbVersion) {
        // "N/A" means the version could not be read from the database.
        if (dbVersion.equals("N/A")) {
            throw new ConfigurationError(lang.txt("UCV_VERSION_QUERY_ERR", getSid()));
        }
        final String isCDB = dbValidator.findCDBValue(dbVersion);
        if (isCDB == null) {
            throw new ConfigurationError(lang.txt("UCV_CDB_QUERY_ERR", getSid()));
        }
        // Any answer other than YES counts as a non-CDB.
        return isCDB.equalsIgnoreCase("YES");
    }

    /**
     * PDB lists are for CDBs only.
     */
    protected void invalidArgumentPDBs(final boolean isCDB) {
        // A non-CDB may set neither pdbs nor exclusion_list, or resolution stops at the first one
        // found.
        if (isCDB) {
            return;
        }
        for (final ConfigParameter list : new ConfigParameter[] {UpgradeConfigParameters.pdbs, UpgradeConfigParameters.exclusion_list}) {
            if (!getValue(list).equals("N/A")) {
                logger.errorBoth("RSV_PDBS_FOR_NONCDB", list.getLocalKey(prefix), getSid());
                throw new ConfigurationError(lang.txt("RSV_PDBS_FOR_NONCDB", list.getLocalKey(prefix), getSid()));
            }
        }
    }

    /**
     * The containers of the pdbs list, or all but those of the exclusion list.
     */
    protected List<Container> generateInclusionList(final String dbVersion, final boolean isPreUpgrade) {
        final String exclusionList = getValue(UpgradeConfigParameters.exclusion_list);
        // When both lists are set, exclusion_list wins and pdbs is ignored.
        final List<Container> containers = exclusionList.equals("N/A")
                ? dbValidator.generateInclusionList(getValue(UpgradeConfigParameters.pdbs), dbVersion, UpgradeConfigParameters.pdbs, isPreUpgrade)
                : dbValidator.generateInclusionList(exclusionList, dbVersion, UpgradeConfigParameters.exclusion_list, isPreUpgrade);
        // Null means the containers could not be resolved. This is distinct from an empty list.
        if (containers == null) {
            throw new ConfigurationError(lang.txt("RSV_NO_CONTAINERS", getSid(), prefix));
        }
        return containers;
    }

    /**
     * @param isPostFixups whether the containers are looked for after the upgrade
     * @return the containers to work on, none for a non-CDB
     */
    protected List<Container> generateList(final boolean isCDB, final String dbVersion, final boolean isPostFixups) {
        logger.debug("containers of [" + prefix + "], after the upgrade: " + isPostFixups);
        // isPostFixups is only logged here; RelocateResolver overrides this for the target side.
        return isCDB ? generateInclusionList(dbVersion, gear.getPreupgrade() != null) : new ArrayList<>();
    }

    /**
     * All containers must have been upgraded from the same release.
     */
    protected void validatePDBSVersion(final String shortVersion, final List<Container> pdbs) {
        // An empty list always passes; the first container of another release stops resolution.
        for (final Container pdb : pdbs) {
            final String version = dbValidator.findDBVersionBeforeUpgrade(pdb.getName());
            if (!Utilities.convert_version_to_n_dots(version, 0).equals(shortVersion)) {
                logger.errorBoth("RSV_PDB_VERSION", pdb.getName(), version, shortVersion);
                throw new ConfigurationError(lang.txt("RSV_PDB_VERSION", pdb.getName(), version, shortVersion));
            }
        }
    }

    /**
     * A CDB gets its root container in front of the others; the root is left out of the work when
     * a preupgrade run excludes it.
     */
    protected void updateBuilder(final String dbVersion, final boolean isCDB, final List<Container> pdbs) {
        final List<Container> containers = new ArrayList<>();
        if (isCDB) {
            // The root goes first even when excluded. The includeCDBRoot flag tells later steps
            // whether to work on it.
            containers.add(Constants.CDBROOT_CONTAINER);
        }
        containers.addAll(pdbs);
        builder.sourceVersion(dbVersion)
                .cdb(isCDB)
                .containers(containers)
                .includeCDBRoot(!gear.isPreupgradeExcludeCDBROOT());
        logger.info(lang.entxt("LOG_TWO_VALUES", prefix, containers));
    }
}
