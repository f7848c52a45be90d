/*
 * Storage kinds that ClusterDetails infers from the mount point and disk group lines.
 */
package oracle.upgrade.autoupgrade.config.rac;

public enum StorageType {
    ASM,
    ACFS,
    NFS
}
