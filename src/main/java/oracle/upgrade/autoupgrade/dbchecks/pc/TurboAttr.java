/*
 * Declares an enum whose only constant is TurboKey.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

public enum TurboAttr
{
    TurboKey
}
