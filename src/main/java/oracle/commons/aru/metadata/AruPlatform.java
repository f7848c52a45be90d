package oracle.commons.aru.metadata;

/**
 * A platform of the update service, the one patches and images are downloaded for.
 */
public enum AruPlatform
{
    /**
     * The only constant, so every lookup targets this platform.
     */
    LINUX_X64
}
