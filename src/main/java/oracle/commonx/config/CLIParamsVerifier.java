/*
 * Builds the Apache Commons CLI option set for the utility's command line and checks a given
 * argument array against it. The constructor defines every option. It puts version, help, error
 * code and create-sample into one group and console and no-console into another, and registers the
 * rest one by one. isValid then parses the stored arguments. On success the CommandLine comes from
 * getParsedCommandLineArgs, and on failure the parser's message comes from getParseExceptionError.
 * Subclasses can add options through the protected options field before calling isValid.
 */
package oracle.commonx.config;

import java.util.Objects;
import java.util.function.Supplier;

import oracle.commons.boot.BootSettingConstants;
import oracle.commons.config.CliOption;
import oracle.commonx.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class CLIParamsVerifier {
    /**
     * Obtained once from the supplier in the constructor and reused by every isValid call.
     */
    private final CommandLineParser cmdLineParser;
    private final Language lang = Language.getInstance();
    private final String[] args;
    /**
     * Stays null until a parse succeeds, and keeps its last successful value if a later parse
     * fails.
     */
    private CommandLine commandLine = null;
    /**
     * Holds "N/A" until a parse fails; after that it holds the last ParseException message.
     */
    private String parseExceptionError = "N/A";
    /**
     * Protected and mutable, so subclasses can register extra options or groups; parsing always
     * uses whatever it holds at that moment.
     */
    protected final Options options = new Options();

    public CLIParamsVerifier(final String[] args, final Supplier<CommandLineParser> cmdLineParser) {
        this.cmdLineParser = cmdLineParser.get();
        // A null argument array fails here with a NullPointerException instead of later inside the
        // parser.
        this.args = Objects.requireNonNull(args);

        // Several option descriptions take the utility name as a parameter to the localized text
        // lookup.
        String utilityName = BootSettingConstants.UTILITY_NAME;
        // Create Options objects
        Option settings = Option.builder(CliOption.SETTINGS.val())
                    .argName(CliOption.SETTINGS.val())
                .desc(lang.txt("OP_SETTINGS"))
                .hasArg(true)
                .required(false)
                .build();


        // Takes one argument; left at the builder's default of not required, like mode and zip
        // destination below.
        Option config = Option.builder(CliOption.CONFIG.val())
                    .argName(CliOption.CONFIG.val())
                    .desc(lang.txt("OP_CONFIG"))
                    .hasArg(true)
                    .build();

        Option configValues = Option.builder(CliOption.CONFIG_VALUES.val())
                    .argName(CliOption.CONFIG_VALUES.val())
                    .desc(lang.txt("OP_CONFIG_VALUES"))
                    .optionalArg(true)
                    .build();

        Option help = Option.builder(CliOption.HELP.val())
                    .argName(CliOption.HELP.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_HELP"))
                .build();

        // hasArg together with optionalArg lets the option appear with or without a value; the
        // same pattern is used for listing checks, create-sample and the Windows credential
        // option.
        Option error_code = Option.builder(CliOption.ERROR_CODE.val())
                    .argName(CliOption.ERROR_CODE.val()).required(false).hasArg(true)
                    .desc(lang.txt("OP_ERROR_CODE", utilityName))
                    .optionalArg(true).build();


        // A plain flag with no argument; its presence is what the parser records.
        Option  zip = Option.builder(CliOption.ZIP.val())
                    .argName(CliOption.ZIP.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_ZIP", utilityName))
                .build();

        Option zip_exclusion_list = Option.builder(CliOption.ZIP_EXCLUSION_LIST.val())
                    .argName(CliOption.ZIP_EXCLUSION_LIST.val()).required(false).hasArg(true)
                    .desc(lang.txt( "OP_ZIP_EXCLUSION_LIST"))
                    .build();

        Option zip_dest = Option.builder(CliOption.ZIP_DESTINATION.val())
                    .argName(CliOption.ZIP_DESTINATION.val())
                    .desc(lang.txt("OP_ZIP_DEST", utilityName))
                    .hasArg(true)
                    .build();

        Option sid = Option.builder(CliOption.SID.val())
                    .argName(CliOption.SID.val())
                    .required(false)
                    .hasArg(true)
                    .desc(lang.txt( "OP_SID"))
                    .build();

        Option mode = Option.builder(CliOption.MODE.val())
                .argName(CliOption.MODE.val())
                .desc(lang.txt("OP_MODE"))
                .hasArg(true)
                .build();

        Option version = Option.builder(CliOption.VERSION.val())
                    .argName(CliOption.VERSION.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_VERSION"))
                .build();

        Option lisChecks = Option.builder(CliOption.LISTCHECKS.val())
                    .argName(CliOption.LISTCHECKS.val())
                    .required(false).hasArg(true)
                    .desc(lang.txt("OP_LISTCHECKS"))
                    .optionalArg(true)
                    .build();

        Option debug = Option.builder(CliOption.DEBUG.val())
                    .argName(CliOption.DEBUG.val())
                    .required(false)
                    .hasArg(false)
                    .desc(lang.txt("OP_DEBUG"))
                    .build();

        Option silent = Option.builder(CliOption.SILENT.val())
                    .argName(CliOption.SILENT.val())
                    .required(false)
                    .hasArg(false)
                    .desc(lang.txt("OP_S_M1"))
                    .build();

        Option regenHash = Option.builder(CliOption.REGEN_HASH.val())
                    .argName(CliOption.REGEN_HASH.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_REGEN_HASH", utilityName))
                    .build();

        Option restoreOnFail = Option.builder(CliOption.RESTORE_ON_FAIL.val())
                    .argName(CliOption.RESTORE_ON_FAIL.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_RESTORE"))
                    .build();


        Option noconsole = Option.builder(CliOption.NO_CONSOLE.val())
                    .argName(CliOption.NO_CONSOLE.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_NOCONSOLE", utilityName))
                    .build();

        Option console = Option.builder(CliOption.CONSOLE.val())
                    .argName(CliOption.CONSOLE.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_CONSOLE", utilityName))
                    .build();

        Option createSample = Option.builder(CliOption.CREATE_SAMPLE.val())
                    .argName(CliOption.CREATE_SAMPLE.val()).required(false).hasArg(true)
                    .optionalArg(true)
                    .desc(lang.txt("OP_CREATE_SAMPLE"))
                    .build();

        Option systemRestore = Option.builder(CliOption.SYSTEM_RESTORE.val())
                    .argName(CliOption.SYSTEM_RESTORE.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_SYSTEM_RESTORE"))
                    .build();

        // Takes one argument and registers a comma as its value separator.
        Option jobsNo = Option.builder(CliOption.JOBS.val())
                    .argName(CliOption.JOBS.val())
                    .required(false)
                    .hasArg(true)
                    .valueSeparator(',')
                    .desc(lang.txt("OP_JOBS"))
                    .build();

        Option clearRecoveryData = Option.builder(CliOption.CLEAR_RECOVERY_DATA.val())
                    .argName(CliOption.CLEAR_RECOVERY_DATA.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_CLEAR_REC_DATA"))
                    .build();

        Option loadPassword = Option.builder(CliOption.LOAD_PASSWORD.val())
                    .argName(CliOption.LOAD_PASSWORD.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_LOAD_PASSWORD", utilityName))
                    .build();

        Option loadWinPassword = Option.builder(CliOption.LOAD_WIN_CREDENTIAL.val())
                    .argName(CliOption.LOAD_WIN_CREDENTIAL.val()).required(false).hasArg(true)
                    .optionalArg(true)
                    .desc(lang.txt("OP_LOAD_WINDOWS_CREDENTIAL", utilityName))
                    .build();

        Option auto_config = Option.builder(CliOption.AUTO_CONFIG.val())
                    .argName(CliOption.AUTO_CONFIG.val()).required(false).hasArg(false)
                    .desc(lang.txt("OP_AUTO_CONFIG"))
                    .build();


        //Create and add option groups
        OptionGroup singleOptions = new OptionGroup()
                .addOption(version)
                .addOption(help)
                .addOption(error_code)
                .addOption(createSample);

        // Console and no-console are mutually exclusive in the same way; neither group is
        // required, so giving neither option is accepted.
        OptionGroup consoleGrp = new OptionGroup()
                .addOption(console)
                .addOption(noconsole);
        // Adding the group registers its member options as well, so version, help and
        // create-sample need no separate addOption call.
        options.addOptionGroup(singleOptions);

        options.addOption(settings);
        options.addOption(config);
        options.addOption(silent);
        options.addOption(configValues);
        options.addOption(jobsNo);
        options.addOption(lisChecks);
        options.addOption(clearRecoveryData);
        options.addOption(mode);
        options.addOptionGroup(consoleGrp);
        options.addOption(restoreOnFail);
        options.addOption(debug);
        options.addOption(zip);
        options.addOption(systemRestore);
        options.addOption(sid);
        options.addOption(zip_dest);
        options.addOption(zip_exclusion_list);
        options.addOption(regenHash);
        options.addOption(error_code);
        options.addOption(loadPassword);
        options.addOption(loadWinPassword);
        options.addOption(auto_config);
    }
    /**
     * Returns the CLI available options list.
     *
     * @return the options
     */
    public Options getOptions() {
        return options;
    }

    public boolean isValid() {

        try {
            // The true flag asks the parser to stop at the first token that is not a known option
            // and keep it and all later tokens as leftover arguments, so unknown tokens do not
            // make the call return false.
            commandLine = cmdLineParser.parse(getOptions(), args, true);

            return true;

        } catch (final ParseException parseException) {
            // Only parser errors are caught, such as a missing argument for an option that needs
            // one or two options from the same group; the message is kept for the caller to
            // report.
            parseExceptionError = parseException.getMessage();
            return false;
        }
    }

    public CommandLine getParsedCommandLineArgs()
    {
        return commandLine;
    }

    public String getParseExceptionError()
    {
        return parseExceptionError;
    }
}
