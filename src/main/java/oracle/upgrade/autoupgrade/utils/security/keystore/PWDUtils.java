/*
 * Looks up which user has a PWD-group password for a SID by scanning keystore aliases, and builds
 * such aliases.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;
import java.util.Locale;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;

public class PWDUtils {

    private static final Language lang = Language.getInstance();

    private PWDUtils(){}

    public static String lookUpPasswordInfo(String sid)
        throws CommonException {
        String ret = null;
        List<String> aliasList = KeyStore.getInstance().getAllAliases();
        if (aliasList != null && aliasList.size() >= 1) {
            for (String entry : aliasList) {
                // Aliases are read as group.sid.user; any with other than three dot-separated
                // parts are skipped.
                String[] part = entry.split("\\.");
                if (part.length == 3) {
                    if (part[0].equalsIgnoreCase(PasswordGroup.PWD.toString()) &&
                        part[1].equalsIgnoreCase(sid)) {
                        // The first case-insensitive match wins: alias pwd.DB1.sys with sid db1
                        // returns sys; with no match, null is returned.
                        ret = part[2];
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public static String getAlias(String sid, String user) {
        return String.format("%s.%s.%s",PasswordGroup.PWD,sid.toLowerCase(Locale.ROOT),user);
    }
}
