package oracle.dbtools.plugin.api.logging;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * The host's log, injected into the plug-in.
 */
public interface Log {

    void info(String message);
}
