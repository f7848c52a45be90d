/*
 * Starts the REST plug-in in the example host on port 0 and calls its routes with java.net.http.
 * One test posts an analyze task and polls it until it leaves the submitted state. It then reads
 * the task's console, the task list, its logs and its status report, and checks the status codes
 * of bad requests. The other test starts a server with ENABLED off, then one without ORDSAUTH, to
 * see each guard answer on the tasks route. settings builds the Properties each server starts
 * with, and every server is stopped in a finally block.
 */
package oracle.upgrade.autoupgrade.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.StandinHomes;
import oracle.dbtools.plugin.host.ExampleHost;

/**
 * The routes of the REST plug-in, served by the example host on a free local port; the task runs
 * analyze against the BROKEN CDB of the SQL-client stand-in.
 */
class AutoUpgradeServletTest {

    /**
     * One client is reused for every request of a test.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * The settings of a host that runs the tasks; the jar the servlet starts is a manifest-only jar
     * over the test's class path, since the build's jar is made after the tests.
     */
    private static Properties settings(final Path dir) throws IOException {
        final Path jar = StandinHomes.jar(dir.resolve("au.jar"), false);
        Files.createDirectories(dir.resolve("work"));
        final Properties settings = new Properties();
        settings.setProperty(AutoUpgradeSettings.ENABLED, "true");
        settings.setProperty(AutoUpgradeSettings.AULOCATION, jar.toString());
        settings.setProperty(AutoUpgradeSettings.LOGLOCATION, dir.resolve("work").toString());
        // The task's child process runs on the same Java runtime as the tests.
        settings.setProperty(AutoUpgradeSettings.JVMLOCATION, Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // The second test removes this entry and gets 401, which shows it is what lets these
        // requests through unauthenticated.
        settings.setProperty(AutoUpgradeSettings.ORDSAUTH, "false");
        return settings;
    }

    private HttpResponse<String> send(final Server server, final String route, final String body) throws Exception {
        // getURI carries the port the server picked. A path with a leading slash replaces the base
        // path instead of appending to it.
        final HttpRequest.Builder request = HttpRequest.newBuilder(server.getURI().resolve("/autoupgrade/" + route));
        // Without a body the builder keeps its default GET. With one the request becomes a JSON
        // POST.
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(final HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    @Test
    void analyzeTaskRunsAndItsLogsAreServed(@TempDir final Path dir) throws Exception {
        final Path home = StandinHomes.home(dir);
        final Server server = ExampleHost.start(0, settings(dir));
        try {
            // One home serves as both source and target, and target_version comes from the global
            // section.
            final HttpResponse<String> posted = send(server, "task?mode=analyze", "{\"global\": {\"target_version\": \"23\"}, \"jobs\": [{\"sid\": \"BROKEN\", \"source_home\": \""
                    + home + "\", \"target_home\": \"" + home + "\", \"source_base\": \"" + dir + "\"}]}");
            assertEquals(201, posted.statusCode(), posted.body());
            final String task = "taskid=" + json(posted).getString("taskid");
            assertEquals("submitted", json(send(server, "task?" + task, null)).getString("status"));
            String status = "submitted";
            // Polls once a second for at most 180 seconds. If the time runs out while still
            // submitted, the assertion below fails on that status.
            for (final long end = System.currentTimeMillis() + 180_000; status.equals("submitted") && System.currentTimeMillis() < end; ) {
                Thread.sleep(1000);
                status = json(send(server, "task?" + task, null)).getString("status");
            }
            assertEquals("finished", status);
            final String console = json(send(server, "console?" + task, null)).getString("console");
            assertTrue(console.contains("completed"), console);
            // Each test has its own work folder, so only this task is counted.
            assertEquals(1, json(send(server, "tasks", null)).getInt("total_tasks"));
            // Without a name, the log route's body lists the prechecks report. With
            // name=broken.txt it returns that file's text.
            assertTrue(send(server, "log?" + task, null).body().contains("prechecks/broken_preupgrade.html"));
            assertTrue(send(server, "log?" + task + "&name=broken.txt", null).body().contains("PURGE_RECYCLEBIN"));
            final JsonObject job = json(send(server, "status?" + task, null)).getJsonObject("report").getJsonArray("jobs").getJsonObject(0);
            // The first job of the task is numbered 100, and its log folder holds the prechecks
            // output.
            assertEquals(100, job.getInt("jobNo"));
            assertTrue(Files.isDirectory(Path.of(job.getString("logDirectory"), "prechecks")), job.toString());

            assertEquals(404, send(server, "log?taskid=none", null).statusCode());
            // An oracle_home key is refused with 400, and the message ends with the offending key.
            final HttpResponse<String> refused = send(server, "task?mode=analyze", "{\"jobs\": [{\"sid\": \"BROKEN\", \"oracle_home\": \"/\"}]}");
            assertEquals(400, refused.statusCode());
            assertTrue(json(refused).getString("message").endsWith("oracle_home"), refused.body());
        } finally {
            server.stop();
        }
    }

    @Test
    void guardsOfTheSettings(@TempDir final Path dir) throws Exception {
        final Properties settings = settings(dir);
        settings.setProperty(AutoUpgradeSettings.ENABLED, "false");
        Server server = ExampleHost.start(0, settings);
        try {
            // While disabled, the route still answers, but its JSON status is failed.
            assertEquals("failed", json(send(server, "tasks", null)).getString("status"));
        } finally {
            server.stop();
        }
        settings.setProperty(AutoUpgradeSettings.ENABLED, "true");
        settings.remove(AutoUpgradeSettings.ORDSAUTH);
        // A new server is started with the changed Properties, now enabled but without the
        // ORDSAUTH entry.
        server = ExampleHost.start(0, settings);
        try {
            assertEquals(401, send(server, "tasks", null).statusCode());
        } finally {
            server.stop();
        }
    }
}
