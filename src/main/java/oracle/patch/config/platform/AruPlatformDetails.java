package oracle.patch.config.platform;

import java.io.Serializable;

import oracle.commons.aru.metadata.AruPlatform;

/**
 * The platform of the update service that a database's patches are downloaded for.
 */
public class AruPlatformDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serializing needs AruPlatform to be serializable too, as the field is not transient.
     */
    private final AruPlatform aruPlatform;

    public AruPlatformDetails(final AruPlatform aruPlatform) {
        this.aruPlatform = aruPlatform;
    }

    public AruPlatform getAruPlatform() {
        return aruPlatform;
    }
}
