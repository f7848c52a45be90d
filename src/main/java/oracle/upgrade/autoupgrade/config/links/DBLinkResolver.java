package oracle.upgrade.autoupgrade.config.links;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.parser.FileEntry;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Version;
import oracle.commonx.config.CLILink;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeConfigValidator;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.DBLink;
import oracle.upgrade.commons.helpers.UpgradeUtilities;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Creates the cloned DBs entry within the databases from the command line given db links
 */
public class DBLinkResolver extends
		CLILink<UpgradeSettingsGear> {

	private static final String CLONE_ONLY = "CLONE_ONLY";
	/**
	 * Group 1 is the link name: it starts with a letter, may hold word characters, $, #, . and @,
	 * and cannot end in a dot. Group 2 is an optional refresh rate in digits or the CLONE_ONLY
	 * keyword, in any case. For example "mylink 300" gives name "mylink" and rate "300"; "mylink."
	 * does not match.
	 */
	static final Pattern linkPattern = Pattern.compile("^\\s*([A-Za-z][\\w_$#.@]*(?<!\\.))\\s*(\\d+|" + CLONE_ONLY +")?\\s*$" , Pattern.CASE_INSENSITIVE);

	private UpgradeSettingsGear gear = null;
	private final Language lang = Language.getInstance();
	private UpgLogger logger = null;
	/**
	 * Decides which client runs the queries through the link; process() sets it before any entry
	 * is handled.
	 */
	private boolean onTarget = true;

	/**
	 * Get the nested parameter value of a nested parameter or the regular value
	 * if nothing is found
	 *
	 * @param fileParser to get the values from
	 * @param param that we are trying to get
	 * @param prefix of the given configuration file entry
	 * @param subkey on the list of nested keys
	 * @return value
	 */
	static String getNestedThenNonNestedValue(final FileParser fileParser, final ConfigParameter param, final String prefix, final String subkey) {
		// A nested key for this DB wins over the plain prefix key; "N/A" marks that neither is
		// set, and callers test for that marker.
		final String nestedKey = param.getLocalNestedKey(prefix, subkey);
		final String nestedValue = fileParser.getPropertyValue(nestedKey);
		if (nestedValue != null) {
			return nestedValue;
		} else {
			final String nonNestedKey = param.getLocalKey(prefix);
			return fileParser.getOrDefault(nonNestedKey, "N/A");
		}
	}

	/**
	 * Process the information for a given DB
	 *
	 * @param prefix to be processed
	 * @param fileParser to use
	 * @param clonedDBs to which we will add the get clonedDB element created
	 * @param remoteDBName to get from the config file
	 * @param logsBase parent folder for logs
	 * @param isNonCDB true if we calling it for a non CDB
	 */
	private void processDB(final String prefix, final FileParser fileParser, final List<ClonedDB> clonedDBs, final String remoteDBName, final String logsBase, final boolean isNonCDB) {
		logger.info(lang.entxt("START"));
		final String sourceDbLink = getNestedThenNonNestedValue(fileParser, UpgradeConfigParameters.sourceDbLink, prefix, remoteDBName);
		final String configTargetPdbName = getNestedThenNonNestedValue(fileParser, UpgradeConfigParameters.targetPdbName, prefix, remoteDBName);
		final String closeSource = getNestedThenNonNestedValue(fileParser, UpgradeConfigParameters.closeRelocateSource, prefix, remoteDBName);
		// The link is required; the other values fall back to defaults when they are "N/A".
		if (sourceDbLink.equals("N/A")) {
			throw new ConfigurationError(lang.txt("DBL_M1", prefix));
		}
		final String rawDropDbLink = getNestedThenNonNestedValue(fileParser, UpgradeConfigParameters.dropDbLink, prefix, remoteDBName);
		final boolean dropDbLink;
		if (!rawDropDbLink.equalsIgnoreCase("N/A")) {
			final UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger);
			final String dropDbLinkString = ucv.validateYesNoValue(UpgradeConfigParameters.dropDbLink.getLocalKey(prefix), rawDropDbLink);
			// Any result other than a trimmed "YES" leaves the link in place, including a null
			// from the validator.
			dropDbLink = dropDbLinkString != null && dropDbLinkString.trim().equalsIgnoreCase("YES");
		} else {
			dropDbLink = false;
		}
		final String targetPdbNameLocalName;
		// With no target PDB name configured, the remote DB name is reused, upper-cased with an
		// English locale so the result does not depend on the JVM locale.
		if (configTargetPdbName.equals("N/A")) {
			targetPdbNameLocalName = remoteDBName.toUpperCase(Locale.ENGLISH);
		} else {
			targetPdbNameLocalName = configTargetPdbName.toUpperCase(Locale.ENGLISH);
		}

		final DBLink dbLink = createDbLink(sourceDbLink, prefix);
		// The source is closed unless the value is exactly "NO" in any case, so "N/A" also closes
		// it.
		final ClonedDB clonedDB = createClone(prefix, logsBase, isNonCDB, dbLink, dropDbLink, remoteDBName, targetPdbNameLocalName, !closeSource.equalsIgnoreCase("NO"));
		logger.info(clonedDB.toString());
		clonedDBs.add(clonedDB);
		logger.info(lang.entxt("END"));
	}

	/**
	 * Create the clone object
	 *
	 * @param prefix to be used
	 * @param logsBase common logs base for all DB
	 * @param isNonCDB true if we are dealing with a non-cdb
	 * @param dbLink To retrieve information from the source database
	 * @param dropDbLink true if the user wants to drop the link
	 * @param configFileDbName from the config file
	 * @param targetPdbNameLocalName to use once cloned
	 * @param closeSource False if the user does not want to close the source database once we are done
	 * @return ClonedDB
	 */
	private ClonedDB createClone(final String prefix, final String logsBase, final boolean isNonCDB, final DBLink dbLink, final boolean dropDbLink, final String configFileDbName, final String targetPdbNameLocalName, final boolean closeSource) {
		logger.info(lang.entxt("START"));
		final ExecuteSql sql;
		final ExecuteSql otherSql;

		// On the target the target CDB must be up, since queries go through the link from there;
		// otherwise the source client is queried directly and the link is not used.
		if (this.onTarget) {
			if ( ! UpgradeConfigUtils.isTargetCDBUp(gear, prefix) ) {
				final FileParser fileParser = gear.getConfigFileParser();
				final String targetCDB = UpgradeConfigUtils.getValueOrDefault(fileParser, UpgradeConfigParameters.targetCdb, prefix, "N/A");
				throw new ConfigurationError(lang.entxt("CONN_TARGET_CDB", targetCDB, prefix));
			}
			sql = UpgradeConfigUtils.targetCDBClient(gear, prefix, logger, logsBase).orElse(null);
			otherSql = UpgradeConfigUtils.sourceDBClient(gear, prefix, logger, logsBase).orElse(null);
		} else {
			sql = UpgradeConfigUtils.sourceDBClient(gear, prefix, logger, logsBase).orElse(null);
			otherSql = UpgradeConfigUtils.targetCDBClient(gear, prefix, logger, logsBase).orElse(null);
		}

		if (sql == null) {
			throw new ConfigurationError(lang.entxt("MA_M24", prefix));
		}
		// A null link makes the queries run locally on the source, with no link suffix.
		final DBLink linkToUseInSql = this.onTarget ? dbLink : null;
		final StringBuilder dbVersionBuilder = new StringBuilder();
		// The version is returned through the builder because the method's return value already
		// carries the non-CDB flag.
		final boolean isReallyANonCdb = isThisReallyANonCDB(sql, linkToUseInSql, dbVersionBuilder, configFileDbName, prefix);
		final String dbVersion = dbVersionBuilder.toString();
		// The configured layout (SID alone versus a PDB list) has to agree with what the database
		// reports.
		if (isNonCDB != isReallyANonCdb) {
			logger.error(lang.entxt("MA_M17", prefix,isNonCDB, isReallyANonCdb));
			throw new ConfigurationError(lang.txt("MA_M16", prefix));
		}

		if (UpgradeUtilities.cmpVersions(dbVersion,  Version.V12102) < 0) {
			throw new ConfigurationError(lang.txt("DBL_M3", dbVersion));
		} else if ( !dbLink.isCloneOnly() && UpgradeUtilities.cmpVersions(dbVersion,  Version.V122) < 0) {
			// Links other than CLONE_ONLY need a source of 12.2 or later
			throw new ConfigurationError(lang.txt("DBL_M2"));
		}

		// For a PDB the configured name fills both slots, as name and unique name.
		final String[] remoteDBNames =  isReallyANonCdb? getRemoteDbName(sql, linkToUseInSql) : new String[] {configFileDbName, configFileDbName};

		logger.info(lang.entxt("LOG_ONE_VALUE", Arrays.toString(remoteDBNames)));
		logger.info(lang.entxt("END"));
		validateEncPrivs(sql, linkToUseInSql);
		return new ClonedDB(
			targetPdbNameLocalName,
			isNonCDB,
			dbLink,
			dropDbLink,
			remoteDBNames[0].toUpperCase(Locale.ENGLISH),
			remoteDBNames[1].toUpperCase(Locale.ENGLISH),
			dbVersion,
			isSameSystem(sql, otherSql, dbLink, remoteDBNames[0]),
			closeSource
		);
	}

	/**
	 * Make sure that we have access to ENC$ table
	 *
	 * @param sql SQL client
	 * @param dbLink to run the query through, could be null for local
	 */
	private void validateEncPrivs(final ExecuteSql sql, final DBLink dbLink) {
		if (dbLink == null) {
			return;
		}
		// The count is zero when the link user cannot see SYS.ENC$, and null when the query itself
		// fails.
		final String privQuery = String.format("select count(*) from sys.all_tables%s where owner = 'SYS' and table_name = 'ENC$';", dbLink.getSqlLink());
		final String privCount = sql.simpleQueryNoError(privQuery);
		if (privCount == null) {
			throw new ConfigurationError(lang.txt("DBL_M5", dbLink.getName()));
		}
		// parseInt throws if the query returns text that is not a number.
		if (Integer.parseInt(privCount) == 0) {
			throw new ConfigurationError(lang.txt("DBL_M4", dbLink.getName()));
		}
	}

	/**
	 * Gets the remote database name from the source DB using a DB Link
	 *
	 * @param sql client with which to connect
	 * @param dbLink to use, could be null for local
	 * @return Array of 2 positions. The first one being the name of the
	 * DB and the second position the DB unique name
	 */
	private String[] getRemoteDbName(final ExecuteSql sql, final DBLink dbLink) {

		logger.info(lang.entxt("START"));
		final String sqlLink = dbLink != null ? dbLink.getSqlLink():"";

		final String query = String.format("select name || '#' || db_unique_name from v$database%s;", sqlLink);
		try {
			final String result = sql.simpleQuery(query);
			if (result == null || result.isEmpty()) {
				if (dbLink != null) {
					logger.error(lang.txt("DBLR_M1", dbLink.getName()));
					throw new ConfigurationError(lang.txt("DBLR_M1", dbLink.getName()));
				} else {
					logger.error(lang.txt("DBLR_M2"));
					throw new ConfigurationError(lang.txt("DBLR_M2"));
				}
			}
			// The limit of -1 keeps empty trailing parts, so an empty db_unique_name still gives
			// two elements.
			return result.split("#", -1);
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		} finally {
			logger.info(lang.entxt("END"));
		}
	}

	/**
	 * Validates if this is really a CDB when the user is asking for relocate
	 *
	 * @param sql client with which to connect
	 * @param dbLink link to the database for source
	 * @param dbVersionBuilder to store the DB version
	 * @param remoteDBName configured in the config file
	 * @param prefix used by the user
	 * @return True if we are looking at a non-cdb or older than 12.1
	 */
	private boolean isThisReallyANonCDB(final ExecuteSql sql, final DBLink dbLink, final StringBuilder dbVersionBuilder, final String remoteDBName, final String prefix) {
		final String sqlLink = dbLink!=null? dbLink.getSqlLink() : "";
		final String version = sql.simpleQueryNoError(String.format("select version from v$instance%s;", sqlLink));
		if (version == null) {
			if (dbLink != null) {
				throw new ConfigurationError(lang.txt("ILR_M1", dbLink.getName(), remoteDBName));
			} else {
				throw new ConfigurationError(lang.txt("ILR_M2", prefix));
			}
		}
		dbVersionBuilder.append(version);
		// Releases before 12.1 are always treated as non-CDB, so the CDB query is skipped.
		if (UpgradeUtilities.cmpVersions(version, Version.V121) < 0) {
			return true;
		} else {
			final String cdb = sql.simpleQueryNoError(String.format("select upper(cdb) from v$database%s;", sqlLink));
			// The CDB query result is not checked for null here.
			return cdb.equals("NO");
		}
	}

	/**
	 * Check if the database on the source machine has the same DBID.
	 *
	 * @param sql client for the source DB
	 * @param otherSql client for the other database
	 * @param dbLink pointing to the source
	 * @param pdb to check
	 * @return true if the DB is on the same autoupgrade installation system
	 */
	private boolean isSameSystem(final ExecuteSql sql, final ExecuteSql otherSql, final DBLink dbLink, final String pdb) {
		// Without a second client the two sides cannot be compared, so the DB is treated as being
		// on another system.
		if (otherSql == null) {
			return false;
		}
		final String queryFormat = "select guid || '-' || dbid from v$containers%s where lower(name) = lower('%s');";
		// Each side queries its own v$containers; the link suffix goes on whichever client is not
		// at the source. A match on guid and dbid means the same container.
		final String otherDetails = otherSql.simpleQueryNoError(String.format(queryFormat, this.onTarget? "" : dbLink.getSqlLink(), pdb));
		if (otherDetails == null) {
			return false;
		}
		final String linkDetails = sql.simpleQueryNoError(String.format(queryFormat, this.onTarget? dbLink.getSqlLink() : "", pdb));
		logger.info(lang.entxt("LOG_TWO_VALUES", linkDetails, otherDetails));
		return otherDetails.equalsIgnoreCase(linkDetails);
	}

	/**
	 * Process a non-CDB database
	 *
	 * @param prefix to be processed
	 * @param fileParser to use
	 * @param clonedDBs to update
	 * @param remoteOracleSid to get extra details from
	 * @param logsBase base folder for logs
	 */
	private void processNonCDB(final String prefix, final FileParser fileParser, final List<ClonedDB> clonedDBs, final String remoteOracleSid, final String logsBase) {
		processDB(prefix, fileParser, clonedDBs, remoteOracleSid, logsBase,true);
	}

	/**
	 * Process a PDB that was defined under the remotePDB config parameter
	 *
	 * @param prefix for the configuration
	 * @param fileParser configuration file
	 * @param clonedDBs to update with the PDBs in the list
	 * @param remotePDBs array of PDB names
	 * @param logsBase base folder for logs
	 */
	private void processPDBList(final String prefix, final FileParser fileParser, final List<ClonedDB> clonedDBs, final String remotePDBs, final String logsBase) {
		logger.info(lang.entxt("START"));
		logger.info(lang.entxt("LOG_ONE_VALUE", remotePDBs));
		// All whitespace is removed before splitting, so "a, b" gives "a" and "b". An empty entry
		// is still passed on as a PDB name.
		final String[] split = remotePDBs.replaceAll("\\s+", "").split(",");
		for (final String pdbName : split) {
			processDB(prefix, fileParser, clonedDBs, pdbName, logsBase, false);
		}
		logger.info(lang.entxt("END"));
	}

	/**
	 * Create the DB Link from the given value
	 *
	 * @param sourceDbLinkStr to use
	 * @param prefix for the configuration
	 * @return DBLink based
	 */
	DBLink createDbLink(final String sourceDbLinkStr, final String prefix) {
		final Matcher linkMatcher = linkPattern.matcher(sourceDbLinkStr);
		if (linkMatcher.find()) {
			final String linkName = linkMatcher.group(1);
			final String modifier = linkMatcher.group(2);
			if (modifier == null) {
				return DBLink.newInstanceNoAutoRefresh(linkName);
			} else if (modifier.equalsIgnoreCase(CLONE_ONLY)) {
				return DBLink.newInstanceCloneOnly(linkName);
			} else {
				// Refresh rate must be non-zero and at most 6 digits long
				final String dirtyText = modifier.trim();
				// A length check before parsing keeps the value within int range. "0" is rejected,
				// but "00" passes this test.
				if (dirtyText.length() > 6 || dirtyText.equals("0")) {
					throw new ConfigurationError(lang.txt("MA_M18", prefix, dirtyText));
				}
				final int refreshRate = Integer.parseInt(dirtyText);
				return DBLink.newInstance(linkName, refreshRate);
			}
		} else {
			throw new ConfigurationError(lang.txt("MA_M10", prefix, sourceDbLinkStr));
		}
	}

	/**
	 * Process the configuration entry
	 *
	 * @param prefix to process
	 * @param fileParser to use
	 * @param clonedDBs to update
	 * @param logsBase base folder for the logs
	 */
	private void processEntry(final String prefix, final FileParser fileParser, final List<ClonedDB> clonedDBs, final String logsBase) {
		logger.info(lang.entxt("START"));
		final String keyRemoteOracleSid = UpgradeConfigParameters.sid.getLocalKey(prefix);
		final String remoteSid = fileParser.getOrDefault(keyRemoteOracleSid, "N/A");
		if (remoteSid.equals("N/A")) {
			throw new ConfigurationError(lang.txt("MA_M14", prefix));
		}
		final String keyTargetCDB = UpgradeConfigParameters.targetCdb.getLocalKey(prefix);
		final String targetCDB = fileParser.getOrDefault(keyTargetCDB, "N/A");
		if (targetCDB.equals("N/A")) {
			throw new ConfigurationError(lang.txt("MA_M15", prefix));
		}
		final String keyRemotePDBs = UpgradeConfigParameters.pdbs.getLocalKey(prefix);
		final String remotePDBs = fileParser.getOrDefault(keyRemotePDBs, "N/A");
		// Without a PDB list the entry is a non-CDB named by its SID; names are lower-cased before
		// lookup.
		if (remotePDBs.equals("N/A")) {
			processNonCDB(prefix, fileParser, clonedDBs, remoteSid.toLowerCase(Locale.ENGLISH), logsBase);
		} else {
			processPDBList(prefix, fileParser, clonedDBs, remotePDBs.toLowerCase(Locale.ENGLISH), logsBase);
		}
		logger.info(lang.entxt("END"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process(final UpgradeSettingsGear gear) {
		this.gear = gear;
		this.logger = gear.getLogger();
		// Config links run only on the first execution; later runs just pass the gear along.
		if (!gear.isFirstExecution()) {
			logger.info(lang.entxt("SKIP", this.getClass().getName()));
			nextLink(gear);
			return;
		}

		logger.debug(this.getClass().getName());
		final DeployMode deployMode = gear.getDeployMode();
		// Queries run from the target when passwords are loaded, when there is no deploy mode, or
		// when the mode is a deploy.
		this.onTarget = (gear.isLoadPassword() || (deployMode == null) || (deployMode.isDeploy()));
		final Map<String, UpgradeConfigBuilder> map = gear.getBuilderMap();
		final FileParser fileParser = gear.getConfigFileParser();
		int migrations = 0;
		for (final Map.Entry<String, UpgradeConfigBuilder> entry : map.entrySet()) {
			final String prefix = entry.getKey();
			if (! DBLinkResolver.isRelocatePrefix(gear, prefix)) {
				logger.info(lang.entxt("MA_M9", prefix));
				continue;
			} else {
				logger.info(lang.entxt("MA_M6", prefix));
			}
			final List<ClonedDB> clonedDBs = new ArrayList<>();
			processEntry(prefix, fileParser, clonedDBs, gear.getLogsBase());
			// Builders are only given a clone list when it holds at least one entry.
			if (clonedDBs.size() == 0) {
				continue;
			}
			migrations += clonedDBs.size();
			final UpgradeConfigBuilder builder = entry.getValue();
			builder.clonedDBs(clonedDBs);
		}
		logger.info(lang.entxt("MA_M4", migrations));
		nextLink(gear);
	}

	/**
	 * @param gear to use
	 * @param prefix to work with
	 * @return true if the prefix entry will execute relocate
	 */
	public static boolean isRelocatePrefix(final UpgradeSettingsGear gear, final String prefix) {
		final String linkParamName = UpgradeConfigParameters.sourceDbLink.getName().toLowerCase(Locale.ENGLISH);
		// A prefix relocates when it has a source link parameter, either plain or nested as
		// "name.sub".
		return gear.getConfigFileParser().getUsableEntries().stream().filter(entry -> entry.getPrefix().equals(prefix)).map(FileEntry::getParam).anyMatch(param -> param.equals(linkParamName) || param.startsWith(linkParamName + "."));
	}
}
