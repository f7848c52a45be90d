package oracle.commons.boot;

/**
 * The BootSettingConstants class loads static constant fields in the BootSettings class. These
 * fields are common among all utilities and should be set.
 *
 */
public final class BootSettingConstants
{
    /**
     * Read once when the class loads; if no utility is set by then, class loading fails with
     * IllegalStateException.
     */
    private static final Utility utility = BootSettings.getOptions().getUtility()
            .orElseThrow(IllegalStateException::new);


    private BootSettingConstants()
    {
    }


    public static final String UTILITY_NAME = utility.getOfficialName();

    public static final String DIR_NAME = utility.getDirName();

    /**
     * Derived from the utility's database object name in upper case followed by "_9212_".
     */
    public static final String GRP_PREFIX = String.format("%s_9212_", utility.getDbObjectName().toUpperCase());

    /**
     * Same object name, but lower case, appended to the registry table prefix.
     */
    public static final String INVOBJ_TAB = String.format("sys.registry$invobj_%s",
            utility.getDbObjectName().toLowerCase());
}
