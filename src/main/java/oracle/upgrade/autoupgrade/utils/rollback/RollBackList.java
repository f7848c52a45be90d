/*
 * Names the kinds of change tracked for rollback, and builds string prefixes from an entry's name
 * and an instance name.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

public enum RollBackList {
    SPFILE_BACK_UP,
    PASSWORD_FILE_COPIED,
    WALLET_EWALLET,
    WALLET_CWALLET,
    OVERRIDE_EWALLET,
    OVERRIDE_CWALLET,
    CTX_FILE,
    ORANFSTAB,
    LDAP,
	SQLNET,
    LISTENER,
    RAC_META_UPGRADE,
    RAC_STOPPED_SOURCE,
    RAC_IN_TARGET,
    RAC_CREATED_SPFILE_IN_TARGET,
    BEFORE_ACTION_CALLED,
    AFTER_ACTION_CALLED,
	TNSNAMES,
	FILE_DELTA,
	REMOVE_FILE,
	UNDEFINED;

    public String createPrefix(String instanceName, String uniqueID) {
        return name() + "_" + instanceName + "_" + uniqueID;
    }

    /**
     * Each suffix part is followed by "_" and the last underscore is then removed. For example,
     * LDAP.createPrefix("db1","a","b") gives "LDAP_db1_a_b"; with no suffix parts it gives
     * "LDAP_db1".
     */
    public String createPrefix(String instanceName, String... suffix) {
        StringBuilder sb = new StringBuilder();
        sb.append(name()).append("_").append(instanceName).append("_");
        for(String part: suffix) {
            sb.append(part).append("_");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public String createPrefix(String instanceName) {
        return name() + "_" + instanceName;
    }
}
