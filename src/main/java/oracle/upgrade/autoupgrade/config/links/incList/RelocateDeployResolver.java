/*
 * Builds the container list for relocating cloned databases by asking the target CDB about each
 * source database over that source's database link. generateList walks the builder's cloned
 * databases and picks the non-CDB or PDB path for each one. That path formats a query returning
 * one row of ten fields joined by ":_:", and runQuery executes it on the target CDB client.
 * processRow then splits that row into a Container. saveResolvedInfo replaces the identity passed
 * by its caller with the target CDB, home and admin directories from the configuration file before
 * delegating to the parent class.
 */
package oracle.upgrade.autoupgrade.config.links.incList;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.SourceDBValidator;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;
import oracle.upgrade.commons.sql.ExecuteSql;

public class RelocateDeployResolver extends DeployResolver {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfigBuilder builder;
    private final String prefix;
    private final SettingsGear gear;

    public RelocateDeployResolver(String prefix,
            UpgradeConfigBuilder builder,
            UpgLogger logger,
            SettingsGear gear) {
        super(prefix, builder, logger, gear);
        this.logger     = logger;
        this.builder    = builder;
        this.prefix     = prefix;
        this.gear       = gear;
    }

    /**
     * Both branches select the fixed flag columns "NO"/"N/A" and filter the remote row by the
     * cloned database's remote name compared in upper case. Only the first four fields differ
     * between the two branches.
     */
    private Container createNonCDBContainer(ClonedDB clonedDB) {
        logger.info(lang.entxt("START"));
        final String pluggedName = clonedDB.getName();
        final String query;
        // For versions starting with "11", v$database is queried on the remote side and only DBID
        // is read from it. The container id is a random int, which may be negative, and the GUID
        // is a generated UUID. The plugged name fills the name field.
        if(clonedDB.getDbVersion().startsWith("11")){
            final String syntheticId = Utilities.genUUID();
            final int syntheticDBID = new SecureRandom().nextInt();
            logger.info(lang.entxt("RDR_MX2"));
            query = String.format(
                    String.join(" ","select ",
                            "    '%s:_:'||",
                            "    DBID||':_:'||",
                            "    '%s:_:'||",//synthetic ID
                            "    '%s:_:'||",
                            "    'NO:_:'||",
                            "    'NO:_:'||",
                            "    'NO:_:'||",
                            "    'N/A:_:'||",
                            "    'NO:_:'||",
                            "    'NO'",
                            "from sys.v$database@%s",
                            "where ",
                            "    upper(NAME)=upper('%s');"
                    ),
                    syntheticDBID,
                    syntheticId,
                    pluggedName,
                    clonedDB.getDbLink().getName(),
                    clonedDB.getRemoteDbName()
            );
        }else {
            logger.info(lang.entxt("RDR_MX1"));
            // For other versions CON_ID, DBID and GUID come from the remote v_$containers row, and
            // the cloned database's name replaces the remote NAME.
            query = String.format(
                    String.join(" ","select ",
                            "    CON_ID||':_:'||",
                            "    DBID||':_:'||",
                            "    GUID||':_:'||",
                            "    '%s:_:'||",
                            "    'NO:_:'||",
                            "    'NO:_:'||",
                            "    'NO:_:'||",
                            "    'N/A:_:'||",
                            "    'NO:_:'||",
                            "    'NO'",
                            "from sys.v_$containers@%s ",
                            "where ",
                            "    upper(NAME)=upper('%s');"
                    ),
                    pluggedName,
                    clonedDB.getDbLink().getName(),
                    clonedDB.getRemoteDbName()
            );
        }
        logger.info(lang.entxt("END"));
        return runQuery(query,clonedDB);
    }

    private Container createPDBContainer(ClonedDB clonedDB) {
        logger.info(lang.entxt("START"));
        // The CON_ID query has no filter, and simpleQueryNoError decides which value comes back.
        // That value chooses between the two query shapes below.
        String code = String.format("select CON_ID from sys.v_$containers@%s;",
                clonedDB.getDbLink().getName());
        ExecuteSql sql = ConfigUtils.targetCDBClient(gear,prefix,logger, gear.getConfigFilesBase());
        String conId = sql.simpleQueryNoError(code);
        logger.info(lang.entxt("RDR_M2",conId));
        String pluggedName = clonedDB.getName();
        String query;
        // When the remote reports container id 1, nothing more is read remotely. The id, DBID and
        // GUID are generated locally, so the ids can be any int, negative ones included, and the
        // row is built from sys.dual on the target.
        if(conId.equalsIgnoreCase("1")){
            final int syntheticId = new SecureRandom().nextInt();
            final int syntheticDBID = new SecureRandom().nextInt();
            final String syntheticGUID = Utilities.genUUID();
            logger.info(lang.entxt("RDR_MX3"));
            query = String.format(
                    String.join(" ","select ",
                            "    '%s:_:'||",//syntheticId
                            "    '%s:_:'||",//syntheticDBID
                            "    '%s:_:'||",//syntheticGUID
                            "    '%s:_:'||",//pluggedName
                            "    'NO:_:'||",//appRoot
                            "    'NO:_:'||",//appPdb
                            "    'NO:_:'||",//appSeed
                            "    'N/A:_:'||",//appRootConId
                            "    'NO:_:'||",//applicationRootClone
                            "    'NO'",//DBProxy
                            "from sys.dual;"
                    ),
                    syntheticId,
                    syntheticDBID,
                    syntheticGUID,
                    pluggedName
            );
        }else {
            logger.info(lang.entxt("RDR_MX4"));
            query = String.format(
                    String.join(" ","select ",
                            "    CON_ID||':_:'||",
                            "    DBID||':_:'||",
                            "    GUID||':_:'||",
                            "    '%s:_:'||",//pluggedName
                            "    'NO:_:'||",//appRoot
                            "    'NO:_:'||",//appPdb
                            "    'NO:_:'||",//appSeed
                            "    'N/A:_:'||",//appRootConId
                            "    'NO:_:'||",//applicationRootClone
                            "    'NO'",//DBProxy
                            "from sys.v_$containers@%s ",
                            "where ",
                            "    upper(NAME)=upper('%s');"
                    ),
                    pluggedName,
                    clonedDB.getDbLink().getName(),
                    clonedDB.getRemoteDbName()
            );
        }
        logger.info(lang.entxt("END"));
        return runQuery(query,clonedDB);
    }

    /**
     * A fresh target CDB client is obtained for each query. An empty result or an SQLException
     * both end in the same RDR_M1 error naming the remote database and the link. When several rows
     * come back, only the first is used.
     */
    private Container runQuery(String query,
                               ClonedDB clonedDB) {
        logger.info(lang.entxt("START"));
        ExecuteSql sql = ConfigUtils.targetCDBClient(gear,prefix,logger, gear.getConfigFilesBase());
        try {
            List<String> list = sql.quickSQL(query);
            if(list.isEmpty()) {
                throw new ConfigurationError(lang.entxt("RDR_M1",
                        clonedDB.getRemoteDbName(),
                        clonedDB.getDbLink().getName()
                ));
            }
            logger.info(lang.entxt("END"));
            return processRow(list.get(0));
        } catch (SQLException err){
            throw new ConfigurationError(lang.entxt("RDR_M1",
                    clonedDB.getRemoteDbName(),
                    clonedDB.getDbLink().getName()
            ));
        }
    }

    /**
     * The row must have at least ten ":_:" fields, or indexing throws. For example
     * "3:_:1234:_:AB12:_:PDB1:_:NO:_:NO:_:NO:_:N/A:_:NO:_:NO" gives conId "3", dbid "1234", guid
     * "AB12" and name "PDB1". All five flags are false and the application root container id is
     * "N/A".
     */
    private Container processRow(String rawLine) {
        logger.info(lang.entxt("START"));
        String [] parts = rawLine.split(":_:");
        String conId                = parts[0].trim();
        String dbid                 = parts[1].trim();
        String guid                 = parts[2].trim();
        String name                 = parts[3].trim();
        String applicationRoot      = parts[4].trim();
        String applicationPDB       = parts[5].trim();
        String applicationSeed      = parts[6].trim();
        String applicationRootConId = parts[7].trim();
        String applicationRootClone = parts[8].trim();
        String proxyPdb             = parts[9].trim();
        logger.info(lang.entxt("END"));
        // Each flag is true only for "YES" in any case, and the queries here always supply "NO".
        return Container.newContainer(conId,
                dbid,
                guid,
                name,
                applicationRoot.equalsIgnoreCase("YES"),
                applicationPDB.equalsIgnoreCase("YES"),
                applicationSeed.equalsIgnoreCase("YES"),
                applicationRootConId,
                applicationRootClone.equalsIgnoreCase("YES"),
                proxyPdb.equalsIgnoreCase("YES")
        );
    }

    @Override
    public void saveResolvedInfo(String oracleSid,
                                  String oracleHome,
                                  String tnsAdmin,
                                  String ldapAdmin) {
        logger.info(lang.entxt("START"));
        // The oracleSid, oracleHome, tnsAdmin and ldapAdmin arguments are ignored. The SID and
        // home come from the prefixed target keys and are null when absent, while the TNS and LDAP
        // directories default to "N/A".
        FileParser parser = gear.getConfigFileParser();
        String sidKey           = ConfigParameters.targetCdb.getLocalKey(prefix);
        String newSid           = gear.getConfigFileParser().getPropertyValue(sidKey);
        String oracleHomeKey    = ConfigParameters.targetHome.getLocalKey(prefix);
        String tnsAdminKey      = ConfigParameters.targetTnsAdminDir.getLocalKey(prefix);
        String ldapAdminKey     = ConfigParameters.targetLdapAdminDir.getLocalKey(prefix);
        String newOracleHome    = parser.getPropertyValue(oracleHomeKey);
        String newTnsAdminKey   = parser.getOrDefault(tnsAdminKey, "N/A");
        String newLdapAdminKey  = parser.getOrDefault(ldapAdminKey, "N/A");
        super.saveResolvedInfo(newSid, newOracleHome, newTnsAdminKey, newLdapAdminKey);
        logger.info(lang.entxt("END"));
    }

    @Override
    public List<Container> generateList(boolean isCDB,
                                         String oracleSid,
                                         SourceDBValidator dbValidator,
                                         String dbVersion,
                                         FileParser parser,
                                         String prefix,
                                         UpgLogger logger){
        // Only the builder's cloned databases and this object's fields drive the result. The
        // isCDB, oracleSid, dbValidator, dbVersion, parser and prefix parameters are not read, and
        // the logger parameter hides the field within this method.
        logger.info(lang.entxt("START"));
        final List<Container> containers = new ArrayList<>();
        // One container is added per cloned database, in the builder's order. A failing lookup
        // throws, so no list is returned when any database fails.
        for(ClonedDB db: builder.getClonedDBs()) {
            final Container container;
            if (db.isNonCDB()) {
                logger.info(lang.entxt("RDR_MX5"));
                container = createNonCDBContainer(db);
            } else {
                logger.info(lang.entxt("RDR_MX6"));
                container = createPDBContainer(db);
            }
            containers.add(container);
        }
        logger.info(lang.entxt("END"));
        return containers;
    }
}
