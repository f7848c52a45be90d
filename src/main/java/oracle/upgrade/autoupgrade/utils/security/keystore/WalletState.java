/*
 * Package-private set of three wallet states: NEW, AUTO_LOGIN and PASSWORD.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

enum WalletState
{
   NEW,
   AUTO_LOGIN,
   PASSWORD;


}
