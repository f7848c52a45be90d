package oracle.upgrade.autoupgrade.rest;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.upgrade.autoupgrade.rest.pojos.Env;
import oracle.upgrade.commons.lang.BasicLanguage;

/**
 * The AutoUpgradeServlet class handles the HTTP requests for AutoUpgrade.
 *
*/
@Dispatches({
	// Only TASK accepts POST; every other template is GET-only, matching doPost which handles TASK
	// alone.
	@PathTemplate(name="TASK", value="/autoupgrade/task", pagination=PaginationStrategy.NOT_PAGINATED, methods={"GET", "POST"}),
	@PathTemplate(name="TASKS", value="/autoupgrade/tasks", pagination=PaginationStrategy.NOT_PAGINATED, methods="GET"),
	@PathTemplate(name="CONSOLE", value="/autoupgrade/console", pagination=PaginationStrategy.NOT_PAGINATED, methods="GET"),
	@PathTemplate(name="LOG", value="/autoupgrade/log", pagination=PaginationStrategy.NOT_PAGINATED, methods="GET"),
	@PathTemplate(name="PROGRESS", value="/autoupgrade/progress", pagination=PaginationStrategy.NOT_PAGINATED, methods="GET"),
	@PathTemplate(name="STATUS", value="/autoupgrade/status", pagination=PaginationStrategy.NOT_PAGINATED, methods="GET"),
})
@Provides(HttpServlet.class)
public class AutoUpgradeServlet extends HttpServlet {
    /**
     * the dbTools log
     */
    private final Log log;
    /**
     * The path template manager.
     */
    private final PathTemplates pathTemplates;
    /**
     * The language.
     */
    protected static final BasicLanguage lang = BasicLanguage.getInstance().addResource("/resources/rest_api/lang/text").populate();
    /**
     * value of enabled.
     */
    private final boolean enabled;
    /**
     * autoupgrade jar path.
     */
    private final String auLocation;
    /**
     * log location.
     */
    private final String logLocation;
    /**
     * jvm location.
     */
    private final String jvmLocation;
    /**
     * ordsauth enabled.
     */
    private final boolean isAuth;

    /**
     * The AutoUpgrade servlet constructor.
     *
     * @param log   The dbTools log.
     * @param pathTemplates The path template manager.
     * @param enabled   value of enabled.
     * @param auLocation   autoupgrade jar path.
     * @param logLocation   log location.
     * @param jvmLocation   jvm location.
     * @param isAuth    ordsauth enabled.
     */
    @Inject
    public AutoUpgradeServlet(final Log log, final PathTemplates pathTemplates, @Named(AutoUpgradeSettings.ENABLED) final boolean enabled, @Named(AutoUpgradeSettings.AULOCATION) final String auLocation, @Named(AutoUpgradeSettings.LOGLOCATION) final String logLocation, @Named(AutoUpgradeSettings.JVMLOCATION) final String jvmLocation, @Named(AutoUpgradeSettings.ORDSAUTH) final boolean isAuth) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.enabled = enabled;
        this.auLocation = auLocation;
        this.logLocation = logLocation;
        this.jvmLocation = jvmLocation;
        this.isAuth = isAuth;
    }

    /**
     * The servlet doGet implementation.
     *
     * @param req   The servlet request.
     * @param resp  The servlet response.
     * @throws ServletException If the servlet encounters an error
     * @throws IOException If the servlet fails to read the request
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Check the match of pathTemplate
        PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
        // uriTemplate is used without a null check, so a request matching no template fails here.
        log.info(Util.getMessage(getClass(), lang.entxt("SERVLET_INFO") + uriTemplate.name()));
        // The enabled check comes before settings validation so a disabled API answers with the
        // disabled message alone.
        if (!checkEnabled(resp)) {
            return;
        }
        Env env = checkSettings(resp, auLocation, logLocation, jvmLocation, log);
        // A null Env means initialize has already written the error response, so the request just
        // ends.
        if (env == null) {
            return;
        }
        GetHandler getHandler;
        // Generate corresponding handler
        switch (Commands.valueOf(uriTemplate.name())) {
            case CONSOLE: getHandler = new ConsoleHandler(log);
            break;
            case TASK: getHandler = new TaskHandler(log, env);
            break;
            case LOG: getHandler = new LogHandler(log);
            break;
            case PROGRESS: getHandler = new ProgressHandler(log);
            break;
            case STATUS: getHandler = new StatusHandler(log);
            break;
            // TASKS, and any other name not listed, falls through to the task list handler.
            default: getHandler = new TasksHandler(log);
        }
        // Use generated handler to handle the request
        getHandler.doGet(req, resp);
    }

    /**
     * The servlet doPost implementation.
     *
     * @param req   The servlet request.
     * @param resp  The servlet response.
     * @throws ServletException If the servlet encounters an error
     * @throws IOException If the servlet fails to read the request
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Check the match of pathTemplate
        PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
        log.info(Util.getMessage(getClass(), lang.entxt("SERVLET_INFO") + uriTemplate.name()));
        if (!checkEnabled(resp)) {
            return;
        }
        Env env = checkSettings(resp, auLocation, logLocation, jvmLocation, log);
        if (env == null) {
            return;
        }
        // Generate corresponding handler
        switch (Commands.valueOf(uriTemplate.name())) {
            case TASK:
                PostHandler postHandler = new TaskHandler(log, env);
                postHandler.doPost(req, resp);
                break;
            default:
                break;
        }
    }

    /**
     * The servlet service implementation.
     *
     * @param req   The servlet request.
     * @param resp  The servlet response.
     * @throws ServletException If the servlet encounters an error
     * @throws IOException If the servlet fails to read the request
     */
    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // The user does not have the AutoUpgrade role, warn it and stop the service
        if(isAuth && !req.isUserInRole("AutoUpgrade Administrator")) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, lang.entxt("AUTH_1"));
            return;
        }
        // Authorized requests pass to HttpServlet.service, which routes to doGet or doPost by HTTP
        // method.
        super.service(req, resp);
    }

    /**
     * The method checkEnabled implementation.
     *
     * @param resp  The servlet response.
     * @return  true: enabled, false: disabled
     */
    private boolean checkEnabled(final HttpServletResponse resp) {
        // If ENABLED is FALSE, return failed to the client
        if (!enabled) {
            // A disabled API still replies with a JSON failure body rather than an HTTP error
            // status.
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("status", "failed");
            builder.add("message", lang.entxt("AUTOUPGRADE_IS_DISABLED"));
            Util.writeJson2Response(resp, builder.build(), log);
        }
        return enabled;
    }

    /**
     * The method checkSettings implementation.
     *
     * @param resp  The servlet response.
     * @param auLocation    autoupgrade jar path.
     * @param logLocation   log location.
     * @param jvmLocation   jvm location.
     * @param log   the dbTools logger.
     * @return  the check result of env.
     */
    private Env checkSettings(final HttpServletResponse resp, final String auLocation, final String logLocation, final String jvmLocation, Log log) {
        // A fresh Env is built per request, so setting values are checked on every call.
        return new Env().initialize(resp, auLocation, logLocation, jvmLocation, log);
    }
}
