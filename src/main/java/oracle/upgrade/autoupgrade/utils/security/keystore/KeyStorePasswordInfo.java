/*
 * Holds the group, SID and user chosen for one keystore password entry. The alias is built once at
 * construction through KeyStoreUtils.getAlias, so reads of the alias never rebuild it.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Locale;

public class KeyStorePasswordInfo {

    private final PasswordGroup group;
    private final String        sid;
    private final String        user;
    private final String        alias;

    public KeyStorePasswordInfo(PasswordGroup group, String sid, String user) {
        super();
        this.group = group;
        this.sid = sid;
        this.user = user;
        // The alias gets the lowercased SID while the sid field keeps the caller's case; a null
        // sid throws NullPointerException here.
        this.alias = KeyStoreUtils.getAlias(group, sid.toLowerCase(Locale.ROOT), user);
    }

    public PasswordGroup getGroup() {
        return group;
    }

    public String getSid() {
        return sid;
    }

    public String getUser() {
        return user;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("KeyStorePasswordInfo{").append("group=[").append(this.group).append("]")
                .append("sid=[").append(this.sid).append("]").append(" username=[").append(this.user).append("]")
                .append('}').toString();
    }

}
