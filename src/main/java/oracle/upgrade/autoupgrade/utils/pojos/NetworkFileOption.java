package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * Controls which network configuration files are checked.
 */
public enum NetworkFileOption {

    /**
     * AutoUpgrade will check for all files
     */
    FULL,

    /**
     * AutoUpgrade will skip any files that are in a read-only file system. This may not be absolutely safe, to skip
     * some critical files. AutoUpgrade will check for all files that are in read-write file systems
     */
    IGNORE_READ_ONLY,

    /**
     * AutoUpgrade will skip checking of network files
     */
    SKIP
}
