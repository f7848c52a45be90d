/*
 * Named logger levels that reuse the numeric values of java.util.logging's FINE, INFO, WARNING,
 * SEVERE and OFF, so handlers compare them like the standard ones.
 */
package oracle.commonx.logger;

import java.util.logging.Level;

/**
 * Levels of the {@link UpgLogger}: DEBUG below INFO, and ERROR above WARNING.
 */
public final class LogLevel extends Level {

    private static final long serialVersionUID = 3263597744532519873L;

    /**
     * Takes FINE's value, so a logger or handler set to INFO drops DEBUG messages.
     */
    public static final LogLevel DEBUG = new LogLevel("DEBUG", Level.FINE.intValue());
    public static final LogLevel INFO = new LogLevel("INFO", Level.INFO.intValue());
    public static final LogLevel WARNING = new LogLevel("WARNING", Level.WARNING.intValue());
    public static final LogLevel ERROR = new LogLevel("ERROR", Level.SEVERE.intValue());
    public static final LogLevel OFF = new LogLevel("OFF", Level.OFF.intValue());

    private LogLevel(final String name, final int value) {
        super(name, value);
    }
}
