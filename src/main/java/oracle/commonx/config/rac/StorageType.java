/*
 * Names four storage types as constants: ASM, ACFS, NFS and OTHERS.
 */
package oracle.commonx.config.rac;

public enum StorageType {
    ASM,
    ACFS,
    NFS,
    OTHERS
}
