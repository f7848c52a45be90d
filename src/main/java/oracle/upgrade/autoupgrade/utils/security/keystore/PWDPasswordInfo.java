/*
 * Holds a database SID and user name and derives their keystore alias in the PWD password group
 * once, at construction.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import oracle.commonx.logger.UpgLogger;

class PWDPasswordInfo {

    private final String sid;
    private final String user;
    private final String pwdAlias;
    private final UpgLogger logger;

    public PWDPasswordInfo(String sid, String user, UpgLogger logger) {
        this.sid = sid;
        this.user = user;
        this.logger = logger;
        this.pwdAlias = KeyStoreAliasHelper.getAlias(PasswordGroup.PWD, sid, user);
    }

    String getSid() {
        return this.sid;
    }

    String getUser() {
        return this.user;
    }

    @Override
    public String toString() {
    	// Prints only the SID and user, each in square brackets, e.g. PWDPasswordInfo{sid=[db1]
    	// username=[sys]}.
    	return new StringBuilder("PWDPasswordInfo{")
    			.append("sid=[").append(sid).append("] ")
    			.append("username=[").append(user).append("]")
    			.append('}').toString();
    }
}
