/*
 * Declares an empty class with no fields, constructors or methods.
 */
package oracle.upgrade.commons.pojos;

public class DispatcherStatusPojo {
}
