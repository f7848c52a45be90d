package oracle.patch.pojo;

import oracle.commons.pojo.Directory;

/**
 * The directories of a patch job, next to the ones every utility has.
 */
public final class PatchDirectory extends Directory {

    private static final long serialVersionUID = 1L;

    /**
     * It has the same name as the common temporary directory, so both give one folder name.
     */
    public static final PatchDirectory TEMP_DIR = new PatchDirectory(Directory.TEMP_DIR.val());

    /**
     * Folder names of the stages under the job folder, e.g. <job>/install.
     */
    public static final PatchDirectory INSTALL_DIR = new PatchDirectory("install");

    public static final PatchDirectory OPATCH_DIR = new PatchDirectory("opatch");

    public static final PatchDirectory AUTOUPGRADE_DIR = new PatchDirectory("autoupgrade");

    private PatchDirectory(final String value) {
        super(value);
    }

    /**
     * @return the directory name
     */
    public String getDir() {
        return val();
    }
}
