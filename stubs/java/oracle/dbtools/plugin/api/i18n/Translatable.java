package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * Stand-in for the web-server host's plug-in API, written from the plug-in's calls.
 *
 * A text the host shows in the language of the reader.
 */
public interface Translatable {

    /**
     * @param localePreference the reader's locales, most preferred first
     * @return the text
     */
    String toString(Iterable<Locale> localePreference);
}
