/*
 * Holds cluster facts about a database: its instances, password file, spfile, unique name, TNS
 * setting, storage details and registration flags. These are collected through RACPojoBuilder and
 * are read-only afterwards. build() takes the builder fields as set, without validation, so unset
 * fields stay null or false, except tnsRAC, which starts as "N/A". Getters turn absent values into
 * Optional.empty: null for the password file, mount points and disk groups, and "N/A" for the
 * unique name and TNS setting.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.config.rac.StorageType;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class RACPojo implements Serializable {
    private static final long serialVersionUID = -3640931132426158814L;
    /**
     * Taken from the builder as is, and getNodes returns this same list.
     */
    private final List<Instance> nodes;
    private final String pwFile;
    private final String spfile;
    private final String oracleUnqName;
    private final String tnsRAC;
    private final boolean isClusterwareResource;
    private final DBType dbType;
    private final String spfileDetails;
    private final String mountPointPaths;
    private final String diskGroups;
    private final boolean instancesRunning;
    private final boolean crsUpgrade;
    private final StorageType storageType;

    private RACPojo(final RACPojoBuilder builder) {
        this.nodes = builder.nodes;
        this.pwFile = builder.pwFile;
        this.spfile = builder.spfile;
        this.oracleUnqName = builder.oracleUnqName;
        this.tnsRAC = builder.tnsRAC;
        this.isClusterwareResource = builder.isClusterwareResource;
        this.crsUpgrade = builder.crsUpgrade;
        this.dbType = builder.dbType;
        this.spfileDetails = builder.spfileDetails;
        this.mountPointPaths = builder.mountPointPaths;
        this.diskGroups = builder.diskGroups;
        this.instancesRunning = builder.instancesRunning;
        this.storageType = builder.storageType;
    }

    public String getSpfile() {
        return spfile;
    }

    public List<Instance> getNodes() {
        return nodes;
    }

    /**
     * Matches each instance name against the configuration's SID via Instance.isLocalNode. It
     * throws IllegalArgumentException without a message when none matches. With several matches,
     * findAny leaves unspecified which one is returned.
     */
    public Instance getLocalNode(final UpgradeConfig upgcfg) {
        return getNodes().stream().filter(i -> i.isLocalNode(upgcfg.getSID())).findAny()
                .orElseThrow(IllegalArgumentException::new);
    }

    public Optional<String> getPwFile() {
        return Optional.ofNullable(pwFile);
    }

    public Optional<String> getOracleUnqName() {
        // The builder gives oracleUnqName no default, so it must be set before build for this
        // equals call to run; only "N/A" maps to empty.
        if (oracleUnqName.equals("N/A")) {
            return Optional.empty();
        }
        return Optional.of(oracleUnqName);
    }

    public Optional<String> getTnsRac() {
        // The builder default of "N/A" makes this empty when tnsRAC was never set.
        if (tnsRAC.equals("N/A")) {
            return Optional.empty();
        }
        return Optional.of(tnsRAC);
    }

    public boolean isClusterwareResource() {
        return isClusterwareResource;
    }

    public boolean isCrsUpgrade() {
        return crsUpgrade;
    }

    /**
     * True when either the clusterware resource flag or the CRS upgrade flag is set.
     */
    public boolean isRegisteredOnSrvctl() {
        return isClusterwareResource() || isCrsUpgrade();
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getSpfileDetails() {
        return spfileDetails;
    }

    public boolean getAllInstancesRunning() {
        return instancesRunning;
    }

    @Override
    public String toString() {
        // Clusterware resources get the full detail string, with nodes in List.toString form;
        // others get a short form with only the first node.
        if (isClusterwareResource) {
            return "SPFILE [" + spfile + "] CRS Upgrade [true] Password file [" + pwFile
                    + "] Storage type [" + storageType + "] nodes [" + String.join(",", nodes.toString())
                    + "] DB Type [" + dbType + "] spfileDetails [" + spfileDetails + "] mountPointPaths ["
                    + mountPointPaths + "] diskGroups [" + diskGroups + "] tnsAdmin [" + tnsRAC
                    + "] oracleUnqName [" + oracleUnqName + "]";
        } else {
            // Reads nodes.get(0), so the nodes list must hold at least one instance or this throws
            // IndexOutOfBoundsException.
            return "Is clusterware managed resource [" + isClusterwareResource + "] node [" + nodes.get(0).toString()
                    + "] CRS Upgrade [" + crsUpgrade + "]";
        }
    }

    /**
     * A null value set through the builder, or never set, means absent.
     */
    public Optional<String> getMountPointPaths() {
        return Optional.ofNullable(mountPointPaths);
    }

    public Optional<String> getDiskGroups() {
        return Optional.ofNullable(diskGroups);
    }

    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * Each setter overwrites its field and returns this for chaining. Fields never set keep their
     * defaults: null objects, false booleans, and "N/A" for tnsRAC.
     */
    public static class RACPojoBuilder {

        private List<Instance> nodes;
        private String spfileDetails;
        private String pwFile;
        private String spfile;
        /**
         * Has no default, unlike tnsRAC; see getOracleUnqName.
         */
        private String oracleUnqName;
        private String tnsRAC = "N/A";
        private boolean isClusterwareResource = false;
        private boolean crsUpgrade = false;
        private DBType dbType;
        private String mountPointPaths;
        private String diskGroups;
        private boolean instancesRunning;
        private StorageType storageType;

        public RACPojoBuilder nodes(final List<Instance> nodes) {
            this.nodes = nodes;
            return this;
        }

        public RACPojoBuilder pwFile(final String pwFile) {
            this.pwFile = pwFile;
            return this;
        }

        public RACPojoBuilder spfile(final String spfile) {
            this.spfile = spfile;
            return this;
        }

        public RACPojoBuilder oracleUnqName(final String oracleUnqName) {
            this.oracleUnqName = oracleUnqName;
            return this;
        }

        public RACPojoBuilder tnsRAC(final String tnsRAC) {
            this.tnsRAC = tnsRAC;
            return this;
        }

        public RACPojoBuilder isClusterwareResource(final boolean isClusterwareResource) {
            this.isClusterwareResource = isClusterwareResource;
            return this;
        }

        public RACPojoBuilder crsUpgrade(final boolean crsUpgrade) {
            this.crsUpgrade = crsUpgrade;
            return this;
        }

        public RACPojoBuilder dbType(final DBType dbType) {
            this.dbType = dbType;
            return this;
        }

        public RACPojoBuilder mountPointPaths(final String mountPointPaths) {
            this.mountPointPaths = mountPointPaths;
            return this;
        }

        public RACPojoBuilder diskGroups(final String diskGroups) {
            this.diskGroups = diskGroups;
            return this;
        }

        public RACPojoBuilder spfileDetails(final String spfileDetails) {
            this.spfileDetails = spfileDetails;
            return this;
        }

        public RACPojoBuilder instancesRunning(final boolean instancesRunning) {
            this.instancesRunning = instancesRunning;
            return this;
        }

        public RACPojoBuilder storageType(final StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        public RACPojo build() {
            return new RACPojo(this);
        }
    }
}
