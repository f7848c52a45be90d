/*
 * Describes a database link by name and refresh rate, built only through the static factories
 * because the constructor is private. Special rates mark modes: -2 means clone only and -1 means
 * no automatic refresh.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serial;
import java.io.Serializable;

public class DBLink implements Serializable {

    @Serial
    private static final long serialVersionUID = -772598568060641679L;

    private final String name;

    private final int refreshRate;

    private DBLink(final String name, final int refreshRate) {
        this.name = name;
        this.refreshRate = refreshRate;
    }

    public static DBLink newInstance(final String name, final int refreshRate) {
        return new DBLink(name, refreshRate);
    }

    public static DBLink newInstanceCloneOnly(final String name) {
        return new DBLink(name, -2);
    }

    public static DBLink newInstanceNoAutoRefresh(final String name) {
        return new DBLink(name, -1);
    }

    public String getName() {
        return this.name;
    }

    public int getRefreshRate() {
        return this.refreshRate;
    }

    /**
     * Only positive rates count, so 0, -1 and -2 all give false.
     */
    public boolean hasRefreshRate() {
        return this.refreshRate > 0;
    }

    public boolean isCloneOnly() {
        return this.refreshRate == -2;
    }

    public String getSqlLink() {
        return String.format("@%s", this.name);
    }

    @Override
    public String toString() {
        return "DBLink{" +
                "name='" + this.name + '\'' +
                ", refreshRate=" + this.refreshRate +
                '}';
    }
}
