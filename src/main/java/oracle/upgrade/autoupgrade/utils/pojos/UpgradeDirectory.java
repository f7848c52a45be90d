/*
 * Gathers named Directory constants, one per subdirectory such as setup, clonepdb or upgstat, in a
 * holder class that can't be instantiated. values() passes this class, the Directory type and an
 * array constructor to Utilities.getStaticFields and returns the result as a Directory array.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.Directory;

public class UpgradeDirectory extends Directory {

    public static final Directory SETUP_DIR = new Directory("setup");

    public static final Directory CLONEPDB_DIR = new Directory("clonepdb");

    public static final Directory PREUPGRADE_DIR = new Directory("preupgrade");

    public static final Directory DRAIN_DIR = new Directory("drain");

    public static final Directory DBUPGRADE_DIR = new Directory("dbupgrade");

    public static final Directory CREATEORACLEHOME_DIR = new Directory("createhome");

    public static final Directory POSTUPGRADE_DIR = new Directory("postupgrade");

    public static final Directory SYSUPDATES_DIR = new Directory("sysupdates");

    public static final Directory NONCDB_TO_PDB_DIR = new Directory("noncdbtopdb");

    public static final Directory UNPLUG_DIR = new Directory("unplug");

    public static final Directory UPGSTAT = new Directory("upgstat");

    /**
     * Java requires the super call before the throw, hence the empty name; the throw stops anyone
     * creating an instance.
     */
    private UpgradeDirectory() {
        super("");
        throw new IllegalStateException();
    }

    public static Directory[] values() {
        return Utilities.getStaticFields(UpgradeDirectory.class, Directory.class, Directory[]::new);
    }
}
