/*
 * Shared helpers for keystore password aliases of the form GROUP.sid.user: building them, finding
 * the user stored for a group and SID, parsing console arguments into a KeyStorePasswordInfo, and
 * matching a SID against the configured databases.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;

public class KeyStoreUtils {

    private KeyStoreUtils() {
        // Static helper class
    }

    /**
     * Sid Pattern.
     *
     * ^ Matches the beginning of the string (or a line if multiline is specified).
     * [A-Za-z] The first character should be a letter.
     * [A-Za-z0-9_]{0,127} followed by a line of 0 to 127 characters
     * alphanumerical or underscore characters.
     */
    final static String patternSid  = "[A-Za-z][A-Za-z0-9_]{0,127}";

    /**
     * User pattern: any sequence of non-whitespace characters.
     */
    final static String patternUser = "\\S+";

    /**
     * Accepts a SID that may be followed by -user and a user name; for "db1 -user sys" group 1 is
     * db1 and group 3 is sys, and for "db1" group 3 is null.
     */
    final static Pattern optionPattern = Pattern.compile(String.format("^(%s)(\\s+-user\\s+(%s))?$", patternSid, patternUser));

    public static String lookUpPasswordInfo(PasswordGroup group, String sid) throws CommonException {
        final List<String> aliasList = KeyStore.getInstance().getAllAliases();
        if ((aliasList == null) || (aliasList.size() < 1)) {
            return null;
        }
        for (final String alias : aliasList) {
            // Only aliases that split into exactly three dot-separated parts count, matched
            // without regard to case on group and SID; the first hit in keystore order returns its
            // user part.
            final String[] tokens = alias.split("\\.");
            if ((tokens.length == 3) && tokens[0].equalsIgnoreCase(group.toString()) && tokens[1].equalsIgnoreCase(sid)) {
                return tokens[2];
            }
        }

        return null;
    }

    public static String getAlias(PasswordGroup group, String sid, String username) {
        // For TDE, "DB1" and "sys" this yields TDE.db1.sys; group and user keep their case.
        return String.format("%s.%s.%s", group, sid.toLowerCase(Locale.ROOT), username);
    }

    public static KeyStorePasswordInfo parseOptions(PasswordGroup group, String options) {
        final Matcher matcher = optionPattern.matcher(options);
        if (!matcher.matches()) {
            return null;
        }

        final String inputSid = matcher.group(1);
        final String inputUser = matcher.group(3);

        return new KeyStorePasswordInfo(group, inputSid, inputUser);
    }

    /**
     * Returns the first config, in list order, whose SID matches without regard to case or, when
     * checkTarget is set, whose optional target CDB matches; returns null if none does.
     */
    public static CommonConfig verifySid(List<? extends CommonConfig> configList, String sid, boolean checkTarget) {
        for (final CommonConfig config : configList) {
            if (config.getSid().equalsIgnoreCase(sid)) {
                return config;
            }
            if (checkTarget && config.getOptionalTargetCdb().isPresent()
                    && config.getOptionalTargetCdb().orElse("N/A").equalsIgnoreCase(sid)) {
                return config;
            }
        }

        return null;
    }

}
