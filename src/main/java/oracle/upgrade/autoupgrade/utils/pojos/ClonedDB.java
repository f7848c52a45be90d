/*
 * Holds the settings of one database clone taken over a database link. These are the local name,
 * the remote database name and unique name, its version, whether it is a non-CDB, the link itself,
 * and flags for dropping the link, running on the same system and closing the source. All fields
 * are final and set once by the constructor. getDbLink and getDbVersion fulfil DBLinkWithVersion.
 * The config's clone-option map holds these objects as values, and getContainer finds the owning
 * Container by scanning that map for this exact instance.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.pojos.Container;
import oracle.commonx.utils.wallet.DBLinkWithVersion;

public class ClonedDB implements DBLinkWithVersion, Serializable {

    @Serial
    private static final long serialVersionUID = 1985960697733806584L;

    /**
     * won't change
     */
    private final String name;

    /**
     * won't change
     */
    private final String remoteDbName;

    /**
     * won't change
     */
    private final String remoteDbUniqueName;

    private final String dbVersion;

    private final boolean isNonCDB;

    private final DBLink dbLink;

    private final boolean dropDbLink;

    private final boolean sameSystem;

    private final boolean closeSource;

    /**
     * Stores each argument as given, with no checks. Here remoteDbName and remoteDbUniqueName come
     * after dropDbLink, unlike the field order, so positional callers must follow this parameter
     * list.
     */
    public ClonedDB(final String name, final boolean isNonCDB, final DBLink dbLink, final boolean dropDbLink, final String remoteDbName, final String remoteDbUniqueName, final String dbVersion, final boolean sameSystem, final boolean closeSource) {
        this.dbVersion = dbVersion;
        this.name = name;
        this.isNonCDB = isNonCDB;
        this.dbLink = dbLink;
        this.dropDbLink = dropDbLink;
        this.remoteDbName = remoteDbName;
        this.remoteDbUniqueName = remoteDbUniqueName;
        this.sameSystem = sameSystem;
        this.closeSource = closeSource;
    }

    public String getName() {
        return this.name;
    }

    public boolean isNonCDB() {
        return this.isNonCDB;
    }

    @Override
    public DBLink getDbLink() {
        return this.dbLink;
    }

    public String getRemoteDbName() {
        return this.remoteDbName;
    }

    public String getRemoteDbUniqueName() {
        return this.remoteDbUniqueName;
    }

    @Override
    public String getDbVersion() {
        return this.dbVersion;
    }

    public boolean isDropDbLink() {
        return this.dropDbLink;
    }

    public boolean isSameSystem() {
        return this.sameSystem;
    }

    public boolean isCloseSource() {
        return this.closeSource;
    }

    /**
     * Matches entries by reference with ==, not equals, so only the very instance stored in
     * config.getCloneOptions() is found; returns empty when none matches.
     */
    public Optional<Container> getContainer(final CommonConfig config) {
        return config.getCloneOptions().entrySet()
                .stream()
                .filter(e -> e.getValue() == this)
                .map(Map.Entry::getKey)
                .findAny();
    }

    /**
     * Throws IllegalArgumentException whose message is this clone's name when no container holds
     * this instance.
     */
    public Container getContainerOrElse(final CommonConfig config) {
        return this.getContainer(config)
                .orElseThrow(() -> new IllegalArgumentException(this.getName()));
    }

    @Override
    public String toString() {
        return "ClonedDB{" +
                "name='" + this.name + '\'' +
                ", remoteDbName='" + this.remoteDbName + '\'' +
                ", remoteDbUniqueName='" + this.remoteDbUniqueName + '\'' +
                ", dbVersion='" + this.dbVersion + '\'' +
                ", isNonCDB=" + this.isNonCDB +
                ", dbLink=" + this.dbLink +
                ", dropDbLink=" + this.dropDbLink +
                ", sameSystem=" + this.sameSystem +
                ", closeSource=" + this.closeSource +
                '}';
    }
}
