/*
 * Holds the invalid-object figures of one container: a total for Oracle-maintained objects and a
 * total for user objects, each also split into per-owner entries of inv_objs_by_owner_t, as a
 * serializable value.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.io.Serializable;
import java.util.List;

/**
 * The invalid objects of a container: counts of Oracle-maintained and user objects, and both
 * counts by owner.
 */
public class invalid_objects_t implements Serializable {
    /**
     * Changing this value makes instances serialized with the old one fail to deserialize.
     */
    private static final long serialVersionUID = 6271829014409735521L;
    public final int inv_ora_obj_cnt;
    public final int inv_usr_obj_cnt;
    public final List<inv_objs_by_owner_t> inv_ora_objs_by_owners;
    public final List<inv_objs_by_owner_t> inv_usr_objs_by_owners;

    /**
     * Package-private, so only code in this package builds it; the lists are kept as passed, not
     * copied.
     */
    invalid_objects_t(int inv_ora_obj_cnt, int inv_usr_obj_cnt,
                      List<inv_objs_by_owner_t> inv_ora_objs_by_owners,
                      List<inv_objs_by_owner_t> inv_usr_objs_by_owners) {
        this.inv_ora_obj_cnt = inv_ora_obj_cnt;
        this.inv_usr_obj_cnt = inv_usr_obj_cnt;
        this.inv_ora_objs_by_owners = inv_ora_objs_by_owners;
        this.inv_usr_objs_by_owners = inv_usr_objs_by_owners;
    }
}
