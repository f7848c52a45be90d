package oracle.commonx.logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.commonx.lang.Language;

/**
 * Logger of the utilities, created by {@link UpgLoggerBuilder}. Every message goes to the system
 * log files (English), the incident files (warnings and errors), the custom-level files and the
 * console as each is configured; a message given in two forms sends the second (the user's
 * language) to the local log files. The *Both methods log a text key in both forms; what the user
 * must see, the callers print themselves.
 */
public class UpgLogger {

    private final Logger console;
    private final List<Logger> sysLoggers;
    private final List<Logger> localLoggers;
    private final List<Logger> incidentLoggers;
    private final List<Logger> customLevelLoggers;
    private final boolean debug;

    UpgLogger(final Logger console,
              final List<Logger> sysLoggers,
              final List<Logger> localLoggers,
              final List<Logger> incidentLoggers,
              final List<Logger> customLevelLoggers,
              final boolean verbose,
              final boolean debug) {
        this.console = console;
        // The lists are copied so later builder calls do not change this logger; the Logger
        // objects themselves stay shared.
        this.sysLoggers = new ArrayList<>(sysLoggers);
        this.localLoggers = new ArrayList<>(localLoggers);
        this.incidentLoggers = new ArrayList<>(incidentLoggers);
        this.customLevelLoggers = new ArrayList<>(customLevelLoggers);
        this.debug = debug;
    }

    /**
     * Returns the internal list; shareLocalLoggers hands these same loggers to a stage logger.
     */
    List<Logger> getLocalLoggers() {
        return localLoggers;
    }

    List<Logger> getIncidentLoggers() {
        return incidentLoggers;
    }

    public boolean isDebug() {
        return debug;
    }

    private void log(final Level level, final String eng, final String loc, final Throwable t) {
        // English text goes to the console, system and custom-level loggers at every level, and to
        // incident loggers only from WARNING up. For example, a DEBUG record skips the incident
        // files. Each logger and handler level still filters further.
        final Stream<Logger> english = Stream.of(Stream.of(console), sysLoggers.stream(),
                customLevelLoggers.stream(), level.intValue() >= LogLevel.WARNING.intValue()
                        ? incidentLoggers.stream() : Stream.<Logger>empty()).flatMap(s -> s);
        english.forEach(l -> l.log(level, eng, t));
        // Local loggers get the localized text at every level; their INFO level, set by the
        // builder, drops DEBUG records.
        localLoggers.forEach(l -> l.log(level, loc, t));
    }

    public void debug(final String msg) {
        log(LogLevel.DEBUG, msg, msg, null);
    }

    public void debug(final String msg, final Throwable t) {
        log(LogLevel.DEBUG, msg, msg, t);
    }

    public void info(final String msg) {
        log(LogLevel.INFO, msg, msg, null);
    }

    public void info(final String eng, final String loc) {
        log(LogLevel.INFO, eng, loc, null);
    }

    public void info(final String msg, final Throwable t) {
        log(LogLevel.INFO, msg, msg, t);
    }

    public void info(final String eng, final Throwable t, final String loc) {
        log(LogLevel.INFO, eng, loc, t);
    }

    public void warn(final String msg) {
        log(LogLevel.WARNING, msg, msg, null);
    }

    public void warn(final String eng, final String loc) {
        log(LogLevel.WARNING, eng, loc, null);
    }

    public void warn(final String msg, final Throwable t) {
        log(LogLevel.WARNING, msg, msg, t);
    }

    public void warn(final String eng, final Throwable t, final String loc) {
        log(LogLevel.WARNING, eng, loc, t);
    }

    public void error(final String msg) {
        log(LogLevel.ERROR, msg, msg, null);
    }

    public void error(final String eng, final String loc) {
        log(LogLevel.ERROR, eng, loc, null);
    }

    public void error(final String msg, final Throwable t) {
        log(LogLevel.ERROR, msg, msg, t);
    }

    public void error(final String eng, final Throwable t, final String loc) {
        log(LogLevel.ERROR, eng, loc, t);
    }

    /**
     * Logs the text of a key in English and in the user's language. A Throwable as last value is
     * logged with the message.
     */
    public void infoBoth(final String key, final Object... values) {
        both(LogLevel.INFO, null, key, values);
    }

    public void warnBoth(final String key, final Object... values) {
        both(LogLevel.WARNING, null, key, values);
    }

    public void warnBoth(final Throwable t, final String key, final Object... values) {
        both(LogLevel.WARNING, t, key, values);
    }

    public void errorBoth(final String key, final Object... values) {
        both(LogLevel.ERROR, null, key, values);
    }

    public void errorBoth(final Throwable t, final String key, final Object... values) {
        both(LogLevel.ERROR, t, key, values);
    }

    private void both(final Level level, final Throwable t, final String key, final Object... values) {
        final Language lang = Language.getInstance();
        Throwable thrown = t;
        // An explicit Throwable wins; otherwise a trailing Throwable value is logged, and it also
        // stays among the format values.
        if (thrown == null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
            thrown = (Throwable) values[values.length - 1];
        }
        log(level, lang.entxt(key, values), lang.txt(key, values), thrown);
    }

    /**
     * @return the file of the first local log, if there is one
     */
    public Optional<String> getLocalFileName() {
        // The builder names each file logger after its full file path, so the name doubles as the
        // file to read.
        return localLoggers.stream().findFirst().map(Logger::getName);
    }

    /**
     * @return the number of the line the next message of the first local log will have
     */
    public Optional<Long> getLocalFileNextLineNumber() {
        return getLocalFileName().map(name -> {
            // Counts the lines already written. A missing or unreadable file yields 1, as an empty
            // log does, and a file of 41 lines gives 42.
            try (Stream<String> lines = Files.lines(Paths.get(name))) {
                return lines.count() + 1;
            } catch (IOException | RuntimeException e) {
                return 1L;
            }
        });
    }

    /**
     * Closes the files of this logger.
     */
    public void stopLogger() {
        // This also closes the local and incident files, which stage loggers built with the share
        // methods use too.
        close(Stream.of(sysLoggers, localLoggers, incidentLoggers, customLevelLoggers));
    }

    /**
     * Closes the files of a stage logger, that is its own system and custom-level files; the
     * local and incident files it shares with the logger it was built from stay open.
     */
    public void stopStageLogger() {
        close(Stream.of(sysLoggers, customLevelLoggers));
    }

    private static void close(final Stream<List<Logger>> loggers) {
        loggers.flatMap(List::stream)
                .forEach(l -> {
                    // Each handler is closed and then detached, so a later builder that gets the
                    // cached Logger for the same file finds no closed handlers left on it.
                    for (Handler h : l.getHandlers()) {
                        h.close();
                        l.removeHandler(h);
                    }
                });
    }
}
