/*
 * Checked error type for the upgrade tools, constructible only within its package.
 */
package oracle.upgrade.utils;

public class AutoUpgException extends Exception {

    AutoUpgException(String message) {
        super(message);
    }
    
}
