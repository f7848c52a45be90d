package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;

/**
 * The structure holding info about a single memory parameter
 *
 */
public class Memparameter_record_t implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 4775202286044477300L;
    String name;
    double old_value;
    double min_value;
    double new_value;
    double dif_value;
    boolean isdefault;
    boolean display;
}
