package oracle.commons.pojo;

/**
 * A system parameter of a utility's internal settings file (timers, retries, limits).
 */
public interface CommonParameter {

    /**
     * @return the key the parameter is read under in the internal settings file
     */
    String getParameterName();
}
