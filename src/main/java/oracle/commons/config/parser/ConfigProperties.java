package oracle.commons.config.parser;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import oracle.commonx.logger.UpgLogger;

/**
 * The properties of a config file, remembering which keys were read, so that the keys nothing
 * asked for can be reported.
 */
public final class ConfigProperties extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * A concurrent set, so reads from several threads can record keys at the same time.
     */
    private final transient Set<String> readKeys = ConcurrentHashMap.newKeySet();

    @Override
    public Object getOrDefault(final Object key, final Object defaultValue) {
        // Only this method and getProperty record keys; a key read through get is not recorded and
        // is reported as unused.
        readKeys.add(String.valueOf(key));
        return super.getOrDefault(key, defaultValue);
    }

    @Override
    public String getProperty(final String key) {
        readKeys.add(key);
        return super.getProperty(key);
    }

    /**
     * Warns about the keys of the file that were never read.
     */
    public void printWarningForUnusedProperties(final UpgLogger logger) {
        // Sorted so the warning lists keys in the same order each run; keys that were asked for
        // but are absent from the file never appear.
        final String unused = stringPropertyNames().stream()
                .filter(key -> !readKeys.contains(key))
                .sorted()
                .collect(Collectors.joining(", "));
        if (!unused.isEmpty()) {
            logger.warnBoth("FP_UNUSED_PROPERTIES", unused);
        }
    }
}
