/*
 * On the first execution only, records the user's config file path in a shared pointer file and
 * then continues the chain. Each entry is one line: a bracketed yyyy.MM.dd day stamp, a comma and
 * the config path. A path already present anywhere in the file is not added again.
 */
package oracle.commonx.config.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import oracle.commons.config.CommonGear;
import oracle.commons.context.Constants;
import oracle.commonx.config.CLILink;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

public final class ConfigPointersFileCreator<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {
    private final Language lang = Language.getInstance();

    @Override
    public void process(GEAR gear) {
        UpgLogger logger = gear.getLogger();
        if (gear.isDebug())
            StdUtil.errPrintln(getClass().getName());
        // Later executions skip the write but still hand control to the next link.
        if (!gear.isFirstExecution()) {
            logger.info(this.lang.entxt("SKIPPING_LINK", getClass().getName()));
            nextLink(gear);
            return;
        }
        String pointerFile = gear.getConfigPointerFile();
        String userConfigFile = gear.getUserConfigFile();
        String timestamp = (new SimpleDateFormat("yyyy.MM.dd")).format(new Date());
        String initialPointerContent = "[" + timestamp + "]" + "," + userConfigFile + Constants.NEW_LINE;
        configCreatePointersFile(pointerFile, initialPointerContent, userConfigFile, logger);
        nextLink(gear);
    }

    /**
     * A failure to create the file is only logged; the read that follows then fails and is logged
     * too, so this method never stops the run.
     */
    private synchronized void configCreatePointersFile(String pointerFile, String content, String userConfigFile,
                                                       UpgLogger logger) {
        Path filepath = Paths.get(pointerFile);
        try {
            if (!Files.exists(filepath))
                Files.createFile(filepath);
        } catch (IOException e) {
            logger.warn(this.lang.entxt("CREATE_FILE_ERROR", filepath), e);
        }
        try (Stream<String> lines = Files.lines(filepath)) {
            // A substring match counts as present, so a path contained in a longer listed path is
            // not appended.
            if (lines.noneMatch(s -> s.contains(userConfigFile)) && Files.exists(filepath))
                Files.write(filepath, content.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.warn(this.lang.entxt("READ_LINES_FILE_ERROR", pointerFile), e);
        }
    }
}
