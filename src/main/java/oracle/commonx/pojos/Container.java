package oracle.commonx.pojos;

import java.io.Serializable;
import java.util.Locale;
import java.util.Optional;

import oracle.commons.pojo.UpgradeLevel;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class keep all the key information about a Container
 */
public class Container implements Serializable {

    private static final long serialVersionUID = 6901973826727780919L;

    private final int conId;

    private final long dbid;

    private final String guid;

    private final String name;

    private final boolean isApplicationRoot;

    private final boolean isApplicationPDB;

    private final boolean isApplicationSeed;

    private final int applicationRootConID;

    private final boolean isApplicationRootClone;

    private final boolean isProxyPdb;

    private final int pdbPriorityValue;

    private boolean pluggedIn = false;

    /**
     * Private constructor, use the factory methods
     *
     * @param conId                 Container id on CDB
     * @param dbid                  Container db id
     * @param guid                  Container guid
     * @param name                  Container name
     * @param isApplicationRoot     True if the container is an application root container
     * @param isApplicationPDB      True if the container is an application PDB
     * @param isApplicationSeed     True if the container is an application seed
     * @param applicationRootConID  If this container is an application container his application root container id, or N/A otherwise
     * @param isApplicationRootClone True if the container is an application root clone
     * @param isProxyPdb             True if the container is a proxy PDB
     * @param pdbPriorityValue       PDB priority value
     */
    private Container(final String conId,
                      final String dbid,
                      final String guid,
                      final String name,
                      final boolean isApplicationRoot,
                      final boolean isApplicationPDB,
                      final boolean isApplicationSeed,
                      final String applicationRootConID,
                      final boolean isApplicationRootClone,
                      final boolean isProxyPdb,
                      final String pdbPriorityValue) {

        // Numeric fields arrive as strings and are parsed here; text that is not a number throws
        // NumberFormatException.
        this.conId = Integer.parseInt(conId);
        this.dbid = Long.parseLong(dbid);
        this.guid = guid;
        this.name = name;
        this.isApplicationRoot = isApplicationRoot;
        this.isApplicationPDB = isApplicationPDB;
        this.isApplicationSeed = isApplicationSeed;
        // "N/A" is stored as -1, which stands for having no application root.
        this.applicationRootConID = applicationRootConID.equals("N/A") ? -1 : Integer.parseInt(applicationRootConID);
        this.isApplicationRootClone = isApplicationRootClone;
        this.isProxyPdb = isProxyPdb;
        // The priority must always be numeric; there is no "N/A" handling here.
        this.pdbPriorityValue = Integer.parseInt(pdbPriorityValue);
    }

    /**
     * Get a new container instance
     *
     * @param conId                 Container id on CDB
     * @param dbid                  Container db id
     * @param guid                  Container guid
     * @param name                  Container name
     * @param isApplicationRoot     True if the container is an application root container
     * @param isApplicationPDB      True if the container is an application PDB
     * @param isApplicationSeed     True if the container is an application seed
     * @param applicationRootConID  If this container is an application container his application root container id, or N/A otherwise
     * @param isApplicationRootClone True if the container is an application root clone
     * @param isProxyPdb             True if the container is a proxy PDB
     * @param pdbPriorityValue       PDB priority value
     * @return Fully qualified {@link Container} instance
     */
    public static Container newContainer(final String conId,
                                         final String dbid,
                                         final String guid,
                                         final String name,
                                         final boolean isApplicationRoot,
                                         final boolean isApplicationPDB,
                                         final boolean isApplicationSeed,
                                         final String applicationRootConID,
                                         final boolean isApplicationRootClone,
                                         final boolean isProxyPdb,
                                         final String pdbPriorityValue) {

        return new Container(conId, dbid, guid, name, isApplicationRoot, isApplicationPDB, isApplicationSeed, applicationRootConID, isApplicationRootClone, isProxyPdb, pdbPriorityValue);
    }

    /**
     * @param name Database name
     * @param dbid DBID
     * @param guid GUID
     * @return Representative container of a non-CDB Database
     */
    public static Container newNonCDBInstance(String name, String dbid, String guid) {
        // A non-CDB is shown as container id 0 with priority 0 and no application root, and its
        // name is upper-cased in English rules so the result does not depend on locale.
        return new Container("0",
                dbid,
                guid,
                name.toUpperCase(Locale.ENGLISH),
                false,
                false,
                false,
                "N/A",
                false,
                false,
                "0"
        );
    }

    public String getName() {
        return this.name;
    }

    /**
     * @return True if the container is an application root container
     */
    public boolean isApplicationRoot() {
        return this.isApplicationRoot;
    }

    /**
     * @return True if the container is an application root container and not its clone
     */
    public boolean isApplicationRootNotClone() {
        // Also requires that the container has no application root of its own.
        return this.isApplicationRoot && !this.isApplicationRootClone && this.applicationRootConID == -1;
    }

    /**
     * @return True if the container is an application pdb
     */
    public boolean isApplicationPDB() {
        return this.isApplicationPDB;
    }

    /**
     * @return True if the container is an application seed
     */
    public boolean isApplicationSeed() {
        return this.isApplicationSeed;
    }

    /**
     * @return {@code true} if the container is neither an application root, a root clone, an application pdb
     * nor an application seed
     */
    public boolean isNotAnApplicationPDB() {
        // A plain container, meaning one with none of the application flags set.
        return !this.isApplicationRoot && !this.isApplicationRootClone && !this.isApplicationPDB && !this.isApplicationSeed;
    }

    /**
     * @return Application root container id if the container is application PDB, an empty Optional otherwise
     */
    public Optional<Integer> getApplicationRootConID() {
        // Returns empty for the -1 value that stands for "N/A".
        return this.applicationRootConID == -1 ? Optional.empty() : Optional.of(this.applicationRootConID);
    }

    /**
     * @return True if the container is an application root clone
     */
    public boolean isApplicationRootClone() {
        return this.isApplicationRootClone;
    }

    public int getConId() {
        return this.conId;
    }

    public long getDbid() {
        return this.dbid;
    }

    public Optional<String> getGuid() {
        // The text "N/A" stands for no GUID; a null GUID would throw a NullPointerException here.
        return this.guid.equals("N/A") ? Optional.empty() : Optional.of(this.guid);
    }

    /**
     * @return True if this container is marked as plugged in
     */
    public boolean isPluggedIn() {
        return this.pluggedIn;
    }

    /**
     * @return True if this container is a proxy pdb
     */
    public boolean isProxyPdb() {
        return this.isProxyPdb;
    }

    /**
     * @return PDB priority value
     */
    public int getPdbPriorityValue() {
        return this.pdbPriorityValue;
    }

    public void setPluggedIn(boolean pluggedIn) {
        this.pluggedIn = pluggedIn;
    }

    /**
     * @param uc Upgrade configuration container
     * @return The root container if the container is an application pdb, or an empty optional otherwise
     */
    public Optional<Container> getRootContainer(UpgradeConfig uc) {
        // Searching for -1 finds no container, so non-application containers get an empty
        // Optional.
        return uc.getPdbList().stream().filter(c -> c.getConId() == this.applicationRootConID).findAny();
    }

    /**
     * @param uc Upgrade configuration
     * @return Clone options if the container is a clone, an empty optional otherwise
     */
    public Optional<ClonedDB> getClonedDB(UpgradeConfig uc) {
        // The clone options map is looked up with this container as the key.
        return Optional.ofNullable(uc.getCloneOptions().get(this));
    }

    /**
     * @return UpgradeLevel representing the upgrade steps a container is condemned to follow
     */
    public UpgradeLevel getUpgradeLevel() {
        // The order of checks matters: plain containers and application roots go first, then root
        // clones, then application PDBs.
        if (this.isNotAnApplicationPDB() || this.isApplicationRootNotClone()) {
            return UpgradeLevel.ONE_PDBS_AND_APPROOT;
        } else if (this.isApplicationRootClone()) {
            return UpgradeLevel.TWO_APPROOT_CLONES;
        } else if (this.isApplicationPDB()) {
            return UpgradeLevel.FOUR_APP_PDBS;
        } else {
            // Only application seeds and other unusual flag mixes get here.
            throw new IllegalStateException();
        }
    }

    @Override
    public String toString() {
        return "Container {" +
                "name [" + this.name + "]" + " " +
                "conId [" + this.conId + "]" + " " +
                "dbid [" + this.dbid + "]" + " " +
                "guid [" + this.guid + "]" + " " +
                "pluggedIn [" + this.pluggedIn + "]" + " " +
                "isApplicationRoot [" + this.isApplicationRoot + "]" + " " +
                "isApplicationPDB [" + this.isApplicationPDB + "]" + " " +
                "isApplicationSeed [" + this.isApplicationSeed + "]" + " " +
                "applicationRootConID [" + this.applicationRootConID + "]" + " " +
                "isApplicationRootClone [" + this.isApplicationRootClone + "]" + " " +
                "isProxyPdb [" + this.isProxyPdb + "]" + " " +
                "pdbPriorityValue [" + this.pdbPriorityValue + "]" +
                "}";
    }
}
