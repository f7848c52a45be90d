package oracle.dbtools.plugin.api.routes;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * The path template a request matched.
 */
public interface PathTemplateMatch {

    /**
     * @return the name of the template, as given in its annotation
     */
    String name();
}
