package oracle.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Message of an error class, a MessageFormat pattern whose {0}, {1}... take the values the class
 * passes to its base constructor. Read at run time from the concrete class only (not inherited).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoUpgExceptionMsg {
    /**
     * Follows MessageFormat quoting rules, so a literal apostrophe in the pattern must be written
     * as two.
     */
    public String msg();
}
