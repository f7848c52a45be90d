/*
 * Declares three fixed constants, EXECUTING, PREPARING and STOPPED, carrying no fields or
 * behavior.
 */
package oracle.commons.pojo.tracing;

public enum Operation{

    EXECUTING(), PREPARING(), STOPPED();

}
