/*
 * Serializable, immutable snapshot of a database's cluster setup: its instances, spfile, password
 * file, unique name, TNS setting, database type, storage details, and whether it is a clusterware
 * resource or part of a CRS upgrade. Objects are made only through RACPojoBuilder, whose fields
 * are copied as they stand. Anything not set stays null or false, except tnsRAC, which defaults to
 * "N/A". Getters that return Optional turn null (password file, mount points, disk groups) or the
 * "N/A" marker (unique name, TNS) into an empty result. getDefaultInstance builds the single-node,
 * non-clustered case.
 */
package oracle.commonx.utils.pojos;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.rac.StorageType;

public class RACPojo implements Serializable {

    private static final long serialVersionUID = -2633291712420877909L;

    /**
     * The builder's list is stored by reference, so the caller and this object share one list.
     */
    private final List<Instance> nodes;

    private final String pwFile;
    private final String spfile;
    private final String oracleUnqName;
    private final String tnsRAC;
    /**
     * Also chooses which of the two toString formats is used.
     */
    private final boolean isClusterwareResource;
    private final DBType dbType;

    private final String spfileDetails;
    private final String mountPointPaths;
    private final String diskGroups;
    private final boolean instancesRunning;
    private final boolean crsUpgrade;
    private final StorageType storageType;

    private RACPojo(RACPojoBuilder builder) {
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
     * Matches each instance name against the configured SID, ignoring case; findAny may pick any
     * one of several matches, and no match throws IllegalArgumentException.
     */
    public Instance getLocalNode(CommonConfig upgcfg) {
        return getNodes().stream().filter(i -> i.isLocalNode(upgcfg.getSid())).findAny().orElseThrow(IllegalArgumentException::new);
    }

    public Optional<String> getPwFile() {
        return Optional.ofNullable(pwFile);
    }

    /**
     * "N/A" is the unset marker; getDefaultInstance sets it, so that instance returns an empty
     * Optional here.
     */
    public Optional<String> getOracleUnqName() {
        if (oracleUnqName.equals("N/A")) {
            return Optional.empty();
        }
        return Optional.of(oracleUnqName);
    }

    public Optional<String> getTnsRac() {
        if (tnsRAC.equals("N/A")) {
            return Optional.empty();
        }
        return Optional.of(tnsRAC);
    }

    /**
     * Builds one Instance with the given SID and host and the literal spfile text "null". The type
     * is STANDALONE and both "N/A" markers are set; the password file, spfile, storage type and
     * spfile details stay null.
     */
    public static RACPojo getDefaultInstance(String oracleSid, String upgradeNode) {
        return new RACPojoBuilder().
                nodes(Collections.singletonList(new Instance(oracleSid, upgradeNode, "null"))).
                dbType(DBType.STANDALONE).
                isClusterwareResource(false).
                tnsRAC("N/A").
                oracleUnqName("N/A").
                build();
    }

    public boolean isClusterwareResource() {
        return isClusterwareResource;
    }

    public boolean isCrsUpgrade() {
        return crsUpgrade;
    }

    /**
     * True when either the resource flag or the CRS upgrade flag is set.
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

    /**
     * Returns false when the builder never set it.
     */
    public boolean getAllInstancesRunning() {
        return instancesRunning;
    }

    @Override
    public String toString() {
        // Clusterware resources print every field; any other case prints only the first node and
        // the CRS upgrade flag.
        if (isClusterwareResource) {
            return "SPFILE [" + spfile + "] CRS Upgrade [" + crsUpgrade + "] Password file [" + pwFile + "] Storage type [" + storageType + "] nodes [" + String.join(",", nodes.toString()) + "] DB Type [" + dbType + "] " +
                    "spfileDetails [" + spfileDetails +
                    "] mountPointPaths [" + mountPointPaths +
                    "] diskGroups [" + diskGroups +
                    "] tnsAdmin [" + tnsRAC +
                    "] oracleUnqName [" + oracleUnqName + "]";
        } else {
            return "Is clusterware managed resource [false] node [" + nodes.get(0).toString() + "] CRS Upgrade [" + crsUpgrade + "]";
        }
    }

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
     * Each setter returns the builder for chaining; RACPojo objects built from one builder share
     * its nodes list.
     */
    public static class RACPojoBuilder {
        private List<Instance> nodes;
        private String spfileDetails;
        private String pwFile;
        private String spfile;
        private String oracleUnqName;
        /**
         * Defaulting to "N/A" makes getTnsRac empty when tnsRAC is never called.
         */
        private String tnsRAC = "N/A";
        private boolean isClusterwareResource = false;
        private boolean crsUpgrade = false;
        private DBType dbType;
        private String mountPointPaths;
        private String diskGroups;
        private boolean instancesRunning;
        private StorageType storageType;


        public RACPojo.RACPojoBuilder nodes(List<Instance> nodes) {
            this.nodes = nodes;
            return this;
        }

        public RACPojo.RACPojoBuilder pwFile(String pwFile) {
            this.pwFile = pwFile;
            return this;
        }

        public RACPojo.RACPojoBuilder spfile(String spfile) {
            this.spfile = spfile;
            return this;
        }

        public RACPojo.RACPojoBuilder oracleUnqName(String oracleUnqName) {
            this.oracleUnqName = oracleUnqName;
            return this;
        }

        public RACPojo.RACPojoBuilder tnsRAC(String tnsRAC) {
            this.tnsRAC = tnsRAC;
            return this;
        }

        public RACPojo.RACPojoBuilder isClusterwareResource(boolean isClusterwareResource) {
            this.isClusterwareResource = isClusterwareResource;
            return this;
        }

        public RACPojo.RACPojoBuilder crsUpgrade(boolean crsUpgrade) {
            this.crsUpgrade = crsUpgrade;
            return this;
        }

        public RACPojo.RACPojoBuilder dbType(DBType dbType) {
            this.dbType = dbType;
            return this;
        }

        public RACPojo.RACPojoBuilder mountPointPaths(String mountPointPaths) {
            this.mountPointPaths = mountPointPaths;
            return this;
        }

        public RACPojo.RACPojoBuilder diskGroups(String diskGroups) {
            this.diskGroups = diskGroups;
            return this;
        }

        public RACPojo.RACPojoBuilder spfileDetails(String spfileDetails) {
            this.spfileDetails = spfileDetails;
            return this;
        }

        public RACPojo.RACPojoBuilder instancesRunning(boolean instancesRunning) {
            this.instancesRunning = instancesRunning;
            return this;
        }

        public RACPojo.RACPojoBuilder storageType(StorageType storageType) {
            this.storageType = storageType;
            return this;
        }

        public RACPojo build() {
            return new RACPojo(this);
        }

    }

}
