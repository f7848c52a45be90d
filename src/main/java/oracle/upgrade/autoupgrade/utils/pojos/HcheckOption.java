/*
 * Two choices, FULL or CRITICAL, with no behaviour attached.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum HcheckOption {

    FULL,
    CRITICAL,
}
