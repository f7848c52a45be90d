package oracle.dbtools.plugin.host;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Servlet;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.upgrade.autoupgrade.rest.AutoUpgradeServlet;
import oracle.upgrade.autoupgrade.rest.AutoUpgradeSettings;

/**
 * Example host of the REST plug-in: a stand-in for the web server that loads the plug-in in
 * practice, which can't be had here. It does the host's part and no more: it reads the settings
 * that {@link AutoUpgradeSettings} declares from system properties or one properties file (a
 * setting that neither sets keeps its declared default), creates {@link AutoUpgradeServlet} through
 * its injected constructor with a {@link Log} on standard output and {@link PathTemplates} that
 * match the request path against the servlet's own {@link PathTemplate}s, and serves it on a local
 * port in a servlet container from Maven Central (Jetty, javax.servlet). No sign-in: a request never
 * has a role.
 *
 * <pre>java -cp "target/autoupgrade.jar:target/host/*" oracle.dbtools.plugin.host.ExampleHost PORT [SETTINGS_FILE]</pre>
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: ExampleHost PORT [SETTINGS_FILE]");
            System.exit(1);
        }
        final Properties settings = new Properties();
        if (args.length == 2) {
            try (Reader in = Files.newBufferedReader(Path.of(args[1]))) {
                settings.load(in);
            }
        }
        settings.putAll(System.getProperties());
        start(Integer.parseInt(args[0]), settings).join();
    }

    /**
     * @param port the local port, 0 for a free one
     * @param settings the values of the plug-in's settings by name
     * @return the started server
     */
    public static Server start(final int port, final Properties settings) throws Exception {
        final Log log = System.out::println;
        final PathTemplate[] templates = AutoUpgradeServlet.class.getAnnotation(Dispatches.class).value();
        final PathTemplates matcher = request -> {
            for (final PathTemplate template : templates) {
                if (template.value().equals(request.getServletPath())) {
                    return template::name;
                }
            }
            return null;
        };
        final Constructor<?> constructor = Arrays.stream(AutoUpgradeServlet.class.getConstructors())
                .filter(c -> c.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        final Parameter[] parameters = constructor.getParameters();
        final Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            final Named named = parameters[i].getAnnotation(Named.class);
            if (named != null) {
                values[i] = setting(named.value(), parameters[i].getType(), settings);
            } else {
                values[i] = parameters[i].getType() == Log.class ? log : matcher;
            }
        }
        final Server server = new Server(new InetSocketAddress("localhost", port));
        final ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
        final ServletHolder holder = new ServletHolder((Servlet) constructor.newInstance(values));
        for (final PathTemplate template : templates) {
            context.addServlet(holder, template.value());
        }
        server.start();
        System.out.println("Serving " + AutoUpgradeServlet.class.getName() + " on " + server.getURI());
        return server;
    }

    /**
     * @return the value of the setting the plug-in declares under the name, as the type asks
     */
    private static Object setting(final String name, final Class<?> type, final Properties settings) throws ReflectiveOperationException {
        final String value = settings.getProperty(name);
        if (value != null) {
            return type == boolean.class ? Boolean.parseBoolean(value.trim()) : value.trim();
        }
        for (final Field field : AutoUpgradeSettings.class.getDeclaredFields()) {
            final Named named = field.getAnnotation(Named.class);
            if (named != null && named.value().equals(name)) {
                field.setAccessible(true);
                return ((ConfigurationSetting) field.get(null)).defaultValue();
            }
        }
        throw new IllegalArgumentException("no setting " + name);
    }
}
