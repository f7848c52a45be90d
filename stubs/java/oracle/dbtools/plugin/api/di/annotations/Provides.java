package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * Marks a class the host instantiates and injects: a service it provides (e.g. an HTTP servlet),
 * or a holder of configuration settings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {

    /**
     * @return the service types the class provides; none for a settings holder
     */
    Class<?>[] value() default {};
}
