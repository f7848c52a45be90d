/*
 * Three-valued TDE initialization status, with UNKNOWN for undetermined.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

public enum TdeInitialized
{
   YES,
   NO,
   UNKNOWN;

}
