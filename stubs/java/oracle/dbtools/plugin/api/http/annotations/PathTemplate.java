package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * One request path of a servlet, named so that the servlet can tell which one a request matched.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {

    /**
     * @return the name the match of the path reports
     */
    String name();

    /**
     * @return the path, e.g. "/autoupgrade/task"
     */
    String value();

    PaginationStrategy pagination();

    /**
     * @return the HTTP methods accepted on the path
     */
    String[] methods();
}
