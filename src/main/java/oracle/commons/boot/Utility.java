package oracle.commons.boot;

/**
 * The utilities built on the common boot framework, with the names each uses for its files,
 * directories, configuration prefixes and database objects.
 *
 */
public enum Utility
{
    AUTOUPGRADE("Upgrade Utility", "autoupgrade", "upg", "AUPG_"),
    AUTOPATCH("Patch Utility", "autopatch", "patch", "APATCH_");

    private final String officialName;
    private final String lowerName;
    private final String prefix;
    /**
     * Zip files of the utility start with this text, so it must differ between utilities.
     */
    private final String zipPrefix;


    /**
     * lowerName backs the directory, internal, filesystem and database object names alike, so
     * changing it renames all of them together.
     */
    Utility(String officialName, String lowerName, String prefix, String zipPrefix)
    {
        this.officialName = officialName;
        this.lowerName = lowerName;
        this.prefix = prefix;
        this.zipPrefix = zipPrefix;
    }


    /**
     * Name shown to the user in messages.
     */
    public String getOfficialName()
    {
        return officialName;
    }


    /**
     * Directory name, e.g. under cfgtoollogs.
     */
    public String getDirName()
    {
        return lowerName;
    }


    /**
     * Name of the utility's resource folder and templates.
     */
    public String getInternalName()
    {
        return lowerName;
    }


    /**
     * Name of the files and folders the utility generates.
     */
    public String getFilesystemName()
    {
        return lowerName;
    }


    /**
     * Name part of the database objects the utility creates (restore points, tables).
     */
    public String getDbObjectName()
    {
        return lowerName;
    }


    /**
     * Base of the configuration file prefixes, e.g. "upg" for "upg1".
     */
    public String getPrefix()
    {
        return prefix;
    }


    /**
     * Start of the names of the zip files the utility creates.
     */
    public String getZipPrefix()
    {
        return zipPrefix;
    }
}
