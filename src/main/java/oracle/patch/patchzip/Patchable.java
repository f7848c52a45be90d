package oracle.patch.patchzip;

import java.io.Serializable;
import java.nio.file.Path;

/**
 * A patch ready to be installed into a home.
 */
public interface Patchable extends Serializable {

    /**
     * @return the folder of the unpacked patch, given to the patch tool
     */
    Path getPathToPatch();

    /**
     * @return the patch number
     */
    String getPatchId();

    /**
     * @return a short description for the messages, e.g. the patch number and its title
     */
    String getDescription();
}
