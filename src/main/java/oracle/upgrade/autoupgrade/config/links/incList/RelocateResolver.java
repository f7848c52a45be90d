package oracle.upgrade.autoupgrade.config.links.incList;

import java.util.ArrayList;
import java.util.List;

import oracle.commonx.pojos.Container;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeConfigUtils;
import oracle.upgrade.autoupgrade.config.UpgradeSettingsGear;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * Resolves an entry whose databases are cloned over database links. On the source side the
 * entry's own database is resolved as usual; on the target side the target CDB is the database
 * and the containers are the clones, described through their links.
 */
public class RelocateResolver extends DeployResolver {
    private final boolean onTarget;

    private RelocateResolver(String prefix, UpgradeConfigBuilder builder, UpgradeSettingsGear gear, String sidKey,
            boolean onTarget) {
        // The target side reaches the target CDB from the target home, so the source side is used
        // only when not on the target.
        super(prefix, builder, gear, sidKey, !onTarget);
        this.onTarget = onTarget;
    }

    public static RelocateResolver targetRelocateResolver(String prefix, UpgradeConfigBuilder builder,
            UpgradeSettingsGear gear) {
        // The target CDB key makes getSid name the target CDB rather than the entry's SID.
        return new RelocateResolver(prefix, builder, gear, UpgradeConfigParameters.targetCdb.getLocalKey(prefix), true);
    }

    public static RelocateResolver sourceRelocateResolver(String prefix, UpgradeConfigBuilder builder,
            UpgradeSettingsGear gear) {
        return new RelocateResolver(prefix, builder, gear, UpgradeConfigParameters.sid.getLocalKey(prefix), false);
    }

    /**
     * On the target side the release of the job is the clones', not the target CDB's.
     */
    @Override
    protected void updateBuilder(final String dbVersion, final boolean isCDB, final List<Container> pdbs) {
        // The first clone's version stands for the whole job. With no clones, the target CDB's own
        // version is kept.
        super.updateBuilder(onTarget && !builder.getClonedDBs().isEmpty()
                ? builder.getClonedDBs().get(0).getDbVersion() : dbVersion, isCDB, pdbs);
    }

    @Override
    protected List<Container> generateList(boolean isCDB, String dbVersion, boolean isPostFixups) {
        if (!onTarget) {
            return super.generateList(isCDB, dbVersion, isPostFixups);
        }
        // Without a client for the target CDB, no clone can be described, so resolution stops.
        ExecuteSql sql = UpgradeConfigUtils.targetCDBClient(gear, prefix, logger, gear.getConfigFilesBase())
                .orElseThrow(() -> new ConfigurationError(lang.txt("MA_M24", prefix)));
        List<Container> containers = new ArrayList<>();
        for (ClonedDB clone : builder.getClonedDBs()) {
            // One row of ':_:' separated fields read through the clone's link: container id, DBID
            // and GUID; a non-CDB has no container row of its own.
            String query = clone.isNonCDB()
                    ? String.format("select '0:_:'||dbid||':_:N/A' from sys.v_$database@%s;", clone.getDbLink().getName())
                    : String.format("select con_id||':_:'||dbid||':_:'||guid from sys.v_$containers@%s where upper(name)=upper('%s');",
                            clone.getDbLink().getName(), clone.getRemoteDbName().replace("'", "''"));
            String row = sql.simpleQueryNoError(query);
            // A failed query (null) or a row with fewer than three fields cannot describe the
            // clone.
            if (row == null || row.split(":_:").length < 3) {
                throw new ConfigurationError(lang.txt("RDR_M1", clone.getRemoteDbName(), clone.getDbLink().getName()));
            }
            String[] parts = row.split(":_:");
            Container container = clone.isNonCDB()
                    ? Container.newNonCDBInstance(clone.getName(), parts[1].trim(), parts[2].trim())
                    : Container.newContainer(parts[0].trim(), parts[1].trim(), parts[2].trim(), clone.getName(), false,
                            false, false, "N/A", false, false, parts[0].trim());
            containers.add(container);
            // Each container is tied to its clone in the builder for the later steps.
            builder.cloneOption(container, clone);
        }
        return containers;
    }
}
