/*
 * Builds an UpgLogger from one console logger and four lists of file-backed loggers: system,
 * local, incident and custom-level. Each appender method attaches a FileHandler under the log
 * directory and files the logger into a list by its kind, and the share methods reuse loggers from
 * an existing UpgLogger. The console starts switched off, and create() raises its levels and
 * filters from the verbose, debug, consoleLevel and filter settings before handing all the lists
 * to UpgLogger. File appenders need the directory constructor.
 */
package oracle.commonx.logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class UpgLoggerBuilder {

    private enum Appender {
        SYSTEM, LOCALE, INCIDENT, CUSTOM_LEVEL
    }

    static {
        // java.util.logging reads these properties when LogManager and SimpleFormatter first
        // initialize, so they only take effect if this class loads before either is used; the
        // manager property installs UpgLogManager, whose reset is skipped while the upgrade hook
        // is active.
        System.setProperty("java.util.logging.manager", UpgLogManager.class.getName());
        // The format prints the timestamp to milliseconds, the level padded to four characters,
        // the message, then any thrown exception and a newline.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %4$-4s %5$s %6$s%n");
    }

    private String logsBase = null;

    private boolean verbose = false;

    private boolean debug = false;

    private LogLevel consoleLevel = LogLevel.DEBUG;

    private Filter consoleFilter = null;

    private boolean customConsoleLevel = false;

    private final List<Logger> sysFileAppenders = new ArrayList<>();

    private final List<Logger> incidentFileAppenders = new ArrayList<>();

    private final List<Logger> customLevelFileAppenders = new ArrayList<>();

    private final List<Logger> localFileAppenders = new ArrayList<>();

    /**
     * The name is built from System.nanoTime, so successive builders normally get separate console
     * loggers instead of the one Logger.getLogger caches for a repeated name.
     */
    private final Logger consoleAppender = Logger.getLogger("C" + System.nanoTime());

    /**
     * Constructor for several log files
     *
     * @param logsBase Logs base location
     */
    public UpgLoggerBuilder(final String logsBase) {
        this.logsBase = Objects.requireNonNull(logsBase);
        File base = new File(logsBase);
        // Throws when the path is not a directory and cannot be created, for example when a plain
        // file already sits at that path.
        if (!(base.isDirectory() && base.exists()) && !base.mkdirs()) {
            throw new IllegalStateException("Failed to create directory structure " + logsBase);
        }
        setupConsole();
    }

    /**
     * This builder is console-only: logsBase stays null, so every appender method throws
     * IllegalArgumentException.
     */
    public UpgLoggerBuilder() {
        setupConsole();
    }

    /**
     * Sets up levels and handlers
     */
    private void setupConsole() {

        Handler consoleHandler = new ConsoleHandler();

        // The handler and logger start OFF, so nothing reaches the console unless create() raises
        // them; cutting parent handlers stops the root logger's console handler from echoing
        // records.
        consoleHandler.setLevel(LogLevel.OFF);

        consoleAppender.addHandler(consoleHandler);
        consoleAppender.setLevel(LogLevel.OFF);
        consoleAppender.setUseParentHandlers(false);
    }

    public UpgLoggerBuilder newCustomAppender(final String logName,
                                              final LogLevel level,
                                              final Filter filter) {
        return createCustomAppender(logName, level, Appender.CUSTOM_LEVEL, filter, true);
    }

    /**
     * Creates a new {@link FileHandler} child, appends to existing file in case of collision
     *
     * @param logName Log file name
     * @return This builder
     */
    public UpgLoggerBuilder newAppender(final String logName) {
        return newAppender(logName, true);
    }

    public UpgLoggerBuilder newAppender(final String logName, final boolean append) {
        return createCustomAppender(logName, LogLevel.INFO, Appender.SYSTEM, null, append);
    }

    public UpgLoggerBuilder newIncidentsAppender(final String logName) {
        return createCustomAppender(logName, LogLevel.WARNING, Appender.INCIDENT, null, true);
    }

    public UpgLoggerBuilder newLocalAppender(final String logName) {
        return createCustomAppender(logName, LogLevel.INFO, Appender.LOCALE, null, true);
    }

    /**
     * Both UpgLogger instances then write to the same local files.
     */
    public UpgLoggerBuilder shareLocalLoggers(final UpgLogger originalLogger) {
        localFileAppenders.addAll(originalLogger.getLocalLoggers());
        return this;
    }

    public UpgLoggerBuilder shareIncidentLoggers(final UpgLogger originalLogger) {
        this.incidentFileAppenders.addAll(originalLogger.getIncidentLoggers());
        return this;
    }

    /**
     * Creates a new {@link FileHandler} child,
     *
     * @param logName Log file name
     * @return This builder
     */
    private UpgLoggerBuilder createCustomAppender(final String logName,
                                                  final LogLevel level,
                                                  final Appender type,
                                                  final Filter filter,
                                                  final boolean append) {

        if (logsBase == null) {
            throw new IllegalArgumentException("createCustomAppender - Log directory has not been defined");
        }

        Logger logger;
        // The full path serves as both the logger name and the FileHandler pattern, and
        // FileHandler expands sequences such as %t, %h, %g and %u in it.
        String loggerName = logsBase + File.separator + logName;

        logger = Logger.getLogger(loggerName);

        SimpleFormatter simpleFormatter = new SimpleFormatter();

        Handler handler;
        try {
            handler = new FileHandler(logsBase + File.separator + logName, append);
        } catch (IOException e) {
            // Only the IOException's message is kept in the IllegalStateException.
            throw new IllegalStateException("createCustonAppender - Error occurred when allocating FileHandler " + e.getMessage());
        }

        handler.setFormatter(simpleFormatter);
        // The level goes on both the handler and the logger; the logger level filters first, so
        // raising only one of them would not let more records through.
        handler.setLevel(level);

        logger.addHandler(handler);
        logger.setLevel(level);
        logger.setUseParentHandlers(false);

        if (filter != null) {
            logger.setFilter(filter);
        }

        if (type.equals(Appender.LOCALE)) {
            this.localFileAppenders.add(logger);
        } else if (type.equals(Appender.SYSTEM)) {
            this.sysFileAppenders.add(logger);
        } else if (type.equals(Appender.INCIDENT)) {
            this.incidentFileAppenders.add(logger);
        } else {
            this.customLevelFileAppenders.add(logger);
        }

        return this;
    }

    /**
     * Enables all console output at debug level
     *
     * @param verbose Verbosity on {@code true}
     * @return This builder
     */
    public UpgLoggerBuilder verbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Sets a custom console level
     *
     * @param level Console level
     * @return This builder
     */
    public UpgLoggerBuilder consoleLevel(LogLevel level) {
        this.consoleLevel = Objects.requireNonNull(level);
        customConsoleLevel = true;
        return this;
    }

    /**
     * @param consoleFilter A {@link Filter} to be applied to the console
     * @return This builder
     */
    public UpgLoggerBuilder addConsoleFilter(Filter consoleFilter) {
        this.consoleFilter = Objects.requireNonNull(consoleFilter);
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Create an {@link UpgLogger} instance
     *
     * @return A {@link UpgLogger} instance
     */
    public UpgLogger create() {
        // Settings apply in the order debug, verbose, custom level, filter, and each later step
        // overwrites the console handler level and filter set by an earlier one.
        if (debug && customConsoleLevel) {
            throw new IllegalStateException("create - Custom console level cannot be used with the debug option");
        }

        if (debug) {
            for (Handler handler : consoleAppender.getHandlers()) {
                handler.setLevel(LogLevel.DEBUG);
                // In debug mode the console shows only records whose level equals DEBUG, while the
                // system file loggers drop to DEBUG as well.
                handler.setFilter(record -> record.getLevel().equals(LogLevel.DEBUG));
            }

            consoleAppender.setLevel(LogLevel.DEBUG);

            for (Logger logger : sysFileAppenders) {
                for (Handler handler : logger.getHandlers()) {
                    handler.setLevel(LogLevel.DEBUG);
                }
                logger.setLevel(LogLevel.DEBUG);
            }
        }

        if (verbose) {
            Handler[] handlers = consoleAppender.getHandlers();

            for (Handler handler : handlers) {
                handler.setLevel(LogLevel.DEBUG);
                // This accept-all filter means that with debug also on, the console widens from
                // DEBUG-only to every record at DEBUG or above.
                handler.setFilter(e -> true);
            }

            consoleAppender.setLevel(LogLevel.DEBUG);
        }

        if (customConsoleLevel) {
            for (Handler handler : consoleAppender.getHandlers()) {
                handler.setLevel(consoleLevel);
                handler.setFilter(e -> true);
            }

            consoleAppender.setLevel(consoleLevel);
        }

        if (consoleFilter != null) {
            for (Handler handler : consoleAppender.getHandlers()) {
                // consoleLevel is DEBUG unless consoleLevel() was called, so a filter alone
                // switches the console on at DEBUG; the filter goes on the logger as well as on
                // each handler.
                handler.setLevel(consoleLevel);
                handler.setFilter(consoleFilter);
            }

            consoleAppender.setLevel(consoleLevel);
            consoleAppender.setFilter(consoleFilter);
        }

        return new UpgLogger(consoleAppender, sysFileAppenders, localFileAppenders, incidentFileAppenders, customLevelFileAppenders, verbose, debug);
    }
}
