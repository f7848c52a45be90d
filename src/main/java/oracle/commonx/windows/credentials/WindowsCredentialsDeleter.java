package oracle.commonx.windows.credentials;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Deletes the Windows credential file of a database (&lt;credential directory&gt;/&lt;sid&gt;.xml)
 * once the subclass tells that it may go.
 *
 * @param <T> the configuration type
 */
public abstract class WindowsCredentialsDeleter<T extends CommonConfig> {

    protected final Language lang = Language.getInstance();
    protected final UpgLogger logger;

    protected WindowsCredentialsDeleter(final UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * @return the configuration whose credential file may be deleted, empty to keep the file
     */
    protected abstract Optional<T> validateDeletion();

    /**
     * Deletes the credential file when validateDeletion allows it; a failure is only logged.
     */
    public void validateAndDelete() {
        final Optional<T> config = validateDeletion();
        if (config.isPresent()) {
            // The credential directory plus the SID as configured plus .xml. For example,
            // directory C:\creds and SID orcl give C:\creds\orcl.xml.
            final Path file = Paths.get(config.get().getWinCredential(), config.get().getSid() + ".xml");
            try {
                // A missing file is no error, so the removed message is logged even when nothing
                // was there.
                Files.deleteIfExists(file);
                logger.info(lang.entxt("RLWC_FILE_REMOVED", file));
            } catch (IOException e) {
                // The failure is only logged, never rethrown, so the caller carries on.
                logger.warn(lang.entxt("RLWC_FILE_NOT_REMOVED", file, e.getMessage()), e);
            }
        }
    }
}
