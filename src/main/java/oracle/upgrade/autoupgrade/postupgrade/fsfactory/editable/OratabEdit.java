package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsStage;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Base of the edits of the oratab entry of the source database: the line
 * {@code <sid>:<source home>:<Y|N>} of the database or of the instance of the node.
 */
abstract class OratabEdit extends FsStage implements Updatable {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig uc;
    private final Pattern entry;

    protected OratabEdit(UpgLogger logger, UpgradeConfig uc, Instance instance) {
        super(logger, instance.getInstanceName());
        this.uc = uc;
        // Matches the whole line, case-insensitively, by SID or instance name together with the
        // source home. For SID orcl, instance orcl1 and home /u01/a, "  orcl1:/u01/a:N # x"
        // matches, but "orcl:/u01/b:Y" does not.
        this.entry = Pattern.compile("^\\s*(" + Pattern.quote(uc.getSID()) + "|" + Pattern.quote(instance.getInstanceName())
                + "):" + Pattern.quote(uc.getSourceHome()) + ":[yn]\\s*(#.*)?", Pattern.CASE_INSENSITIVE);
    }

    /**
     * @param lines the lines of the file
     * @param index the line of the entry
     */
    protected abstract void edit(List<String> lines, int index);

    @Override
    public void setFileToUpdate(Path filePath) {
        try {
            List<String> lines = Files.readAllLines(filePath);
            for (int i = 0; i < lines.size(); i++) {
                // Only the first matching line is edited, and the file is rewritten at once.
                if (entry.matcher(lines.get(i)).matches()) {
                    edit(lines, i);
                    Files.write(filePath, lines);
                    logger.info(lang.entxt("ORATAB_UPDATE_SUCCEED", filePath));
                    return;
                }
            }
            // A missing entry is not a failure: the orchestration stops here without an error.
            logger.info(lang.entxt("ORATAB_UPDATE_NO_ENTRY", uc.getSID(), filePath));
            stop();
        } catch (IOException e) {
            fail(e);
        }
    }
}
