/*
 * Holds three facts about one PDB's state, namely its status, open mode and login restriction. All
 * three are set together in the constructor and read back through getters. Being Serializable, it
 * can be saved along with objects that hold it.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * The state a PDB is in: status, open mode and whether logins are restricted.
 */
public final class PDBStateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DBStatus dbStatus;
    private final DBOpenMode openMode;
    private final DBLoginStatus loginStatus;

    public PDBStateInfo(final DBStatus dbStatus, final DBOpenMode openMode, final DBLoginStatus loginStatus) {
        this.dbStatus = dbStatus;
        this.openMode = openMode;
        this.loginStatus = loginStatus;
    }

    public DBStatus getDbStatus() {
        return dbStatus;
    }

    public DBOpenMode getOpenMode() {
        return openMode;
    }

    public DBLoginStatus getLoginStatus() {
        return loginStatus;
    }
}
