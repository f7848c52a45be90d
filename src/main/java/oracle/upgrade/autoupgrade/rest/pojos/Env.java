package oracle.upgrade.autoupgrade.rest.pojos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.upgrade.autoupgrade.rest.Util;
import oracle.upgrade.commons.lang.BasicLanguage;

/**
 * The places the plug-in's settings name: the utility's jar, the working folder where each task
 * gets its folder, and the Java runtime that runs the utility.
 */
public class Env {

    private String autoUpgradeJar;
    private String workingDir;
    private String jvmLocation;

    /**
     * Checks the settings: the jar must be a file, the working folder a writable folder and the
     * Java runtime an executable file.
     *
     * @return this, or null when a setting fails; the request is then answered with a JSON failure
     */
    public Env initialize(final HttpServletResponse resp, final String auLocation, final String logLocation,
            final String jvmLocation, final Log log) {
        final BasicLanguage lang = BasicLanguage.getInstance();
        final Path jvm = Paths.get(jvmLocation);
        final String error;
        // The checks run in this order and stop at the first one that fails, so a reply names only
        // one bad setting even when several are wrong.
        if (!Files.isRegularFile(Paths.get(auLocation))) {
            error = lang.txt("INVALID_AULOCATION", auLocation);
        } else if (!Files.isDirectory(Paths.get(logLocation)) || !Files.isWritable(Paths.get(logLocation))) {
            error = lang.txt("INVALID_LOGLOCATION", logLocation);
        } else if (!Files.isRegularFile(jvm) || !Files.isExecutable(jvm)) {
            error = lang.txt("INVALID_JVMLOCATION", jvmLocation);
        } else {
            // The fields are set only when all three checks pass; a failed call leaves them as
            // they were.
            this.autoUpgradeJar = auLocation;
            this.workingDir = logLocation;
            this.jvmLocation = jvmLocation;
            return this;
        }
        // The failure reply is written here, so a caller that gets null has only to stop and must
        // not write the response again.
        log.info(Util.getMessage(getClass(), error));
        // The status is 500, not 400, since the bad values come from the plug-in's settings and
        // not from the request.
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("status", "failed");
        builder.add("message", error);
        Util.writeJson2Response(resp, builder.build(), log);
        return null;
    }

    public String getAutoUpgradeJar() {
        return autoUpgradeJar;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public String getJvmLocation() {
        return jvmLocation;
    }
}
