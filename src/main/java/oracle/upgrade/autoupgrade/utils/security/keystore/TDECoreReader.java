/*
 * Wraps each line consumer so that every output line is masked before it is delivered; character
 * consumers are passed on as given. The passwords are fetched from the KeyStore singleton for
 * every line and every replacement, so nothing is kept between lines.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.CoreReader;
import oracle.commonx.logger.UpgLogger;

/**
 * Reads the output of a SQL client that was given keystore passwords: before a line reaches the
 * consumers, each password of the replacements is replaced by the name of its variable.
 */
public class TDECoreReader extends CoreReader {

    public TDECoreReader(final InputStream stream, final List<SqlplusReplacement> sqlReplacements,
            final List<Consumer<String>> lineConsumers, final List<Consumer<Character>> charConsumers,
            final UpgLogger logger, final String newLine) {
        super(stream, lineConsumers.stream().map(consumer -> masking(consumer, sqlReplacements, logger)).collect(Collectors.toList()),
                charConsumers, List.of(), logger, false, newLine);
    }

    private static Consumer<String> masking(final Consumer<String> consumer, final List<SqlplusReplacement> sqlReplacements,
            final UpgLogger logger) {
        return line -> {
            // A single buffer collects the replacements, so each one works on the text left by
            // those before it.
            final StringBuilder masked = new StringBuilder(line);
            for (final SqlplusReplacement replacement : sqlReplacements) {
                try {
                    KeyStore.getInstance().usePassword(password -> {
                        // An absent password becomes empty, which skips the loop; without this,
                        // indexOf("") would return 0 on every pass and the loop would never end.
                        final String secret = password == null ? "" : new String(password);
                        // With secret "abc" and variable "&pw", the line "pw=abc abc" becomes
                        // "pw=&pw &pw" after two passes.
                        for (int i; !secret.isEmpty() && (i = masked.indexOf(secret)) >= 0; ) {
                            masked.replace(i, i + secret.length(), replacement.getVariableName());
                        }
                    }, replacement.getKeystoreAlias());
                } catch (final CommonException e) {
                    // A failed lookup is only logged; the line is still delivered with the other
                    // replacements applied.
                    logger.warn(e.getMessage(), e);
                }
            }
            consumer.accept(masked.toString());
        };
    }
}
