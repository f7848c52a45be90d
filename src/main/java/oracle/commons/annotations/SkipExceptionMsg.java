package oracle.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an error class that carries no message of its own (a base class, or one that takes the
 * message of the error it was made from), so it needs no {@link AutoUpgExceptionMsg}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SkipExceptionMsg {
}
