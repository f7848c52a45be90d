package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;

/**
 * The number of invalid objects one owner has in a container.
 */
public class inv_objs_by_owner_t implements Serializable {
    /**
     * A fixed id keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -3079265480170839157L;
    public final String owner;
    public final long inv_obj_cnt;

    inv_objs_by_owner_t(String owner, long inv_obj_cnt) {
        this.owner = owner;
        this.inv_obj_cnt = inv_obj_cnt;
    }
}
