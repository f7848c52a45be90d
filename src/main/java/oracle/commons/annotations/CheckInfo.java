/*
 * Runtime-visible annotation for types that records whether something is fixable, an isFixableBoth
 * flag defaulting to false, contacts and a lastModified string.
 */
package oracle.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckInfo {
    public boolean fixable() ;
    public boolean isFixableBoth() default false;
    public String[] contact() ;
    public String lastModified();
}
