/*
 * Builds the run's logger and stores it on the gear, where the other links here read it with
 * gear.getLogger(). It then logs the deploy mode, the build info, the command line and the
 * configuration lines that the file filter excluded.
 */
package oracle.upgrade.autoupgrade.config.links;

import oracle.commonx.config.CLILink;
import oracle.commons.helpers.Utilities;
import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CommonGear;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;

public final class LoggerMaker<GEAR extends CommonGear<?, ?, ?, ?>> extends CLILink<GEAR> {
    private final Language lang = Language.getInstance();
    private final String[] args;

    public LoggerMaker(String[] args) {
        this.args = args;
    }

    @Override
    public void process(GEAR gear) {
        // No logger exists yet, so in debug mode the link name goes straight to stderr.
        if (gear.isDebug()) {
            StdUtil.errPrintln(getClass().getName());
        }
        // All three file names share the DIR_NAME stem and are placed under the gear's logs base:
        // the main log, "_user.log" and "_err.log".
        String logName = BootSettingConstants.DIR_NAME + ".log";
        String userName = BootSettingConstants.DIR_NAME + "_user.log";
        String incidentsName = BootSettingConstants.DIR_NAME + "_err.log";
        UpgLogger logger = new UpgLoggerBuilder(gear.getLogsBase())
                .newAppender(logName)
                .newLocalAppender(userName)
                .newIncidentsAppender(incidentsName)
                .debug(gear.isDebug())
                .create();
        // The deploy mode can be null here, and that case is logged with LM_2.
        if (gear.getDeployMode() != null) {
            logger.info(lang.entxt("LM_1", gear.getDeployMode().userDeployMode().name()));
        } else {
            logger.info(lang.entxt("LM_2"));
        }
        gear.setLogger(logger);
        Utilities.printBuildInfo(logger, gear.getBuildInfo());
        // The arguments are joined with single spaces, so an argument that contains a space is not
        // set apart.
        logger.info(lang.entxt("UCF_COMMAND_LINE", String.join(" ", args)));
        gear.getConfigFileParser().getFileFilter().logOrPrintExcludedLines(logger);
        nextLink(gear);
    }
}
