package oracle.upgrade.autoupgrade.postupgrade.fsfactory.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Points a file at the target home: every mention of the source home is replaced by the target
 * home. A longer name that only starts with the source home (/u01/db19_2 for /u01/db19) is not a
 * mention of it.
 */
public class OHUpdater extends FsStage implements Updatable {

    private final Language lang = Language.getInstance();
    private final String sourceHome;
    private final String targetHome;

    public OHUpdater(UpgLogger logger, UpgradeConfig uc, Instance instance) {
        super(logger, instance.getInstanceName());
        this.sourceHome = uc.getSourceHome();
        this.targetHome = uc.getTargetHome();
    }

    /**
     * @return the updater of the files moved to the target home while the database is drained
     */
    public static OHUpdater createDrainUpdater(UpgLogger logger, UpgradeConfig uc, Instance instance) {
        return new OHUpdater(logger, uc, instance);
    }

    @Override
    public void setFileToUpdate(Path filePath) {
        // There is nothing to do when either home is unknown or both are the same.
        if (sourceHome == null || targetHome == null || sourceHome.equals(targetHome)) {
            return;
        }
        try {
            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            // quote makes the dots and other regex characters of the home literal, and
            // quoteReplacement stops a '$' or '\' in the target home being read as a group
            // reference. The lookahead rejects a following word character, '.' or '-', so
            // /u01/db19 matches in /u01/db19/network but not in /u01/db19_2 or /u01/db19.old.
            String updated = Pattern.compile(Pattern.quote(sourceHome) + "(?![\\w.-])").matcher(content)
                    .replaceAll(Matcher.quoteReplacement(targetHome));
            // The file is written only when something changed, so an unchanged file is left
            // untouched.
            if (!updated.equals(content)) {
                logger.info(lang.entxt("FSF_HOME_UPDATE", filePath, sourceHome, targetHome));
                Files.write(filePath, updated.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            fail(e);
        }
    }
}
