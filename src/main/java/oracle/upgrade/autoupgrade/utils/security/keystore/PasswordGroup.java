/*
 * Five password groups; their names lead every alias built by getAlias.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

public enum PasswordGroup {
    MOS,
    PWD,
    RMAN,
    SECRET,
    TDE;
}
