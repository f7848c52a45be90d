package oracle.commons.pojo;

import java.util.List;

/**
 * The cluster details a database gives about itself.
 */
public interface RacConfigInfo {

    /**
     * @return "instance id@spfile" per instance, null when they cannot be read
     */
    List<String> getSpfileInfo();

    /**
     * @return the spfile of the instance, null when it cannot be read
     */
    String getSpfileFromQuery();

    /**
     * The list entries above join their fields with '@', so a field containing '@' cannot be split
     * back.
     */
    String getDbUniqueName();

    /**
     * @return "instance@host@spfile" per instance, null when they cannot be read
     */
    List<String> getNodeInstanceInfo();

    /**
     * @return the value of cluster_database
     */
    boolean findClusterDatabaseValue();

    List<String> getASMDiskGroups();
}
