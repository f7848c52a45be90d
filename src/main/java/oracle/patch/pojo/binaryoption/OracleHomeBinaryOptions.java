package oracle.patch.pojo.binaryoption;

import java.io.Serializable;

/**
 * The options linked into the binaries of the source home, kept with the configuration of a
 * database so that the new home can be linked the same way.
 */
public class OracleHomeBinaryOptions implements Serializable {

    /**
     * Keep this value unchanged while earlier serialized instances must still be readable.
     */
    private static final long serialVersionUID = 1L;
}
