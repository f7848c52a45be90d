package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * The host's matching of requests against the path templates of the servlets, injected into the
 * plug-in.
 */
public interface PathTemplates {

    /**
     * @return the template the request matched
     */
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
