package oracle.patch.config.links.links;

import java.util.Map;

import oracle.commons.config.CliOption;
import oracle.commonx.config.CLIParamsVerifier;
import oracle.commonx.config.StrictParser;
import oracle.commonx.config.links.CLIOptionsParser;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.patch.config.PatchSettingsGear;
import oracle.upgrade.autoupgrade.utils.ux.UpgradeConfigFileMaker;

import org.apache.commons.cli.CommandLine;

/**
 * Option parser of the patch utility: the common options. A mode may go without -config, as the
 * patch utility then makes its config from the environment (see {@link NoConfigSupport}).
 */
public final class PatchOptionsParser extends CLIOptionsParser<PatchSettingsGear> {

    private final Language lang = Language.getInstance();

    public PatchOptionsParser(final String[] args) {
        super(args, arguments -> new CLIParamsVerifier(arguments, PatchStrictParser::new) { });
    }

    @Override
    public void process(final PatchSettingsGear gear) {
        super.process(gear);
        nextLink(gear);
    }

    @Override
    protected String createSampleConfigFile(final String[] taskOptions, final Map<String, String> buildInfo,
            final CommandLine commandLine) {
        final String pathCFG = UpgradeConfigFileMaker.createConfigFile(taskOptions, buildInfo, commandLine);
        StdUtil.println(lang.txt("OP_FILE_CREATED", pathCFG));
        return pathCFG;
    }

    @Override
    protected void showHelp() {
        StdUtil.errPrintln(lang.txt("AP_HELP_TEXT"));
    }

    /**
     * The strict parse of the common options, where a mode counts as naming its config.
     */
    private static final class PatchStrictParser extends StrictParser {

        @Override
        protected boolean hasConfig(final CommandLine cli) {
            return cli.hasOption(CliOption.CONFIG.val()) || cli.hasOption(CliOption.MODE.val());
        }

        @Override
        protected boolean hasPreupgrade(final CommandLine cli) {
            return false;
        }
    }
}
