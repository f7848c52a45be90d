package oracle.commons.pojo;

import java.io.Serializable;

/**
 * The name of a directory under a job's working area. The directories every utility has stand
 * here; a utility adds its own in a subclass. Two instances with the same name are equal, so a
 * directory read back from a saved state finds its entry in a path map.
 */
public class Directory implements Serializable {

    /**
     * Directories are saved within jobs, so changing this number breaks reading saved state.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The job directory; "&lt;Number&gt;" stands for the job number.
     */
    public static final Directory JOB_DIRECTORY = new Directory("<Number>");

    public static final Directory TEMP_DIR = new Directory("temp");

    public static final Directory STATUS_DIR = new Directory("status");

    public static final Directory PRECHECKS_DIR = new Directory("prechecks");

    public static final Directory GRP_DIR = new Directory("grp");

    public static final Directory PREFIXUPS_DIR = new Directory("prefixups");

    public static final Directory POSTCHECKS_DIR = new Directory("postchecks");

    public static final Directory POSTFIXUPS_DIR = new Directory("postfixups");

    private final String value;

    /**
     * The value must not be null, because equals and hashCode call it.
     */
    public Directory(final String value) {
        this.value = value;
    }

    /**
     * @return the directory name
     */
    public String val() {
        return value;
    }

    /**
     * @return the name the directory is known by in a path map: its directory name
     */
    public String name() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality looks at the name only. A subclass directory named "temp" therefore equals
        // TEMP_DIR and shares its map entry.
        return o instanceof Directory && value.equals(((Directory) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
