/*
 * Declares every command-line option with Apache Commons CLI and checks the arguments against
 * them. The constructor builds the Options, with descriptions taken from the shared Language
 * instance, so the text resources must be loaded before it is built. isValid() parses with
 * StrictParser. On success it stores the CommandLine; on failure it stores the ParseException
 * message and returns false instead of throwing. The two getters only return something useful
 * after isValid(): before that the command line is null and the error text is "N/A".
 */
package oracle.upgrade.autoupgrade.config;

import static oracle.upgrade.autoupgrade.config.CliOption.*;

import java.util.Objects;

import oracle.commonx.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class CLIParamsVerifier {

    /**
     * Null arguments fail at once with a NullPointerException from requireNonNull.
     */
    private final String[] args;
    private final Options options;
    /**
     * Stays null until isValid() parses successfully.
     */
    private CommandLine commandLine = null;
    /**
     * Holds "N/A" until a parse fails, then the ParseException message; a later successful parse
     * does not reset it.
     */
    private String parseExceptionError = "N/A";

    public CLIParamsVerifier(String[] passedArgs) {
        args = Objects.requireNonNull(passedArgs);

        options = new Options();

        // Each desc() below resolves its text now, at construction, and not when help is printed.
        final Language lang = Language.getInstance();

        // Takes exactly one value; calling required(false) matches the Commons CLI default.
        final Option settings = Option.builder(SETTINGS.val())
                .argName(SETTINGS.val())
                .desc(lang.txt("OP_SETTINGS"))
                .hasArg(true)
                .required(false)
                .numberOfArgs(1)
                .build();

        // No required() call, so it is optional under the Commons CLI default.
        final Option config = Option.builder(CliOption.CONFIG.val())
                .argName(CliOption.CONFIG.val())
                .desc(lang.txt("OP_CONFIG"))
                .hasArg(true)
                .numberOfArgs(1)
                .build();

        // optionalArg(true) with numberOfArgs(1) accepts the flag alone or with one value.
        final Option config_values = Option.builder(CliOption.CONFIG_VALUES.val())
                .argName(CliOption.CONFIG_VALUES.val())
                .desc(lang.txt("OP_CONFIG_VALUES"))
                .optionalArg(true)
                .numberOfArgs(1)
                .build();

        Option preupgrade = Option.builder(CliOption.PREUPGRADE.val())
                .argName(CliOption.PREUPGRADE.val())
                .desc(lang.txt("OP_PREUPGRADE"))
                .required(false)
                .hasArg(true)
                .numberOfArgs(1)
                .build();

        // Flags built with hasArg(false), like this one, take no value at all.
        final Option help = Option.builder(HELP.val())
                .argName(HELP.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_HELP"))
                .build();

        // error_code may be given bare or with one code.
        final Option error_code = Option.builder(ERROR_CODE.val())
                .argName(ERROR_CODE.val())
                .required(false)
                .hasArg(true)
                .desc(lang.txt("OP_ERROR_CODE"))
                .optionalArg(true)
                .numberOfArgs(1)
                .build();

        final Option zip = Option.builder(ZIP.val())
                .argName(ZIP.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_ZIP"))
                .build();

        // Its token is "d" (see ZIP_DESTINATION), so it is written as -d.
        final Option zip_dest = Option.builder(ZIP_DESTINATION.val())
                .argName(ZIP_DESTINATION.val())
                .desc(lang.txt("OP_ZIP_DEST"))
                .hasArg(true)
                .numberOfArgs(1)
                .build();

        final Option sid = Option.builder(SID.val())
                .argName(SID.val())
                .required(false)
                .hasArg(true)
                .desc(lang.txt("OP_SID"))
                .numberOfArgs(1)
                .build();

        final Option mode = Option.builder(MODE.val())
                .argName(MODE.val())
                .desc(lang.txt("OP_MODE"))
                .hasArg(true)
                .numberOfArgs(1)
                .build();

        final Option version = Option.builder(VERSION.val())
                .argName(VERSION.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_VERSION"))
                .build();

        // listchecks may be given bare or with one value.
        final Option listchecks = Option.builder(LISTCHECKS.val())
                .argName(LISTCHECKS.val())
                .required(false)
                .hasArg(true)
                .desc(lang.txt("OP_LISTCHECKS"))
                .numberOfArgs(1)
                .optionalArg(true)
                .build();

        final Option debug = Option.builder(DEBUG.val())
                .argName(DEBUG.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_DEBUG"))
                .build();

        final Option silent = Option.builder(SILENT.val())
                .argName(SILENT.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_S_M1"))
                .build();

        final Option regen_hash = Option.builder(REGEN_HASH.val())
                .argName(REGEN_HASH.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_REGEN_HASH"))
                .build();

        final Option follower = Option.builder(FOLLOWER.val())
                .argName(FOLLOWER.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("FOLLOWER"))
                .build();

        final Option restoreOnFail = Option.builder(RESTORE_ON_FAIL.val())
                .argName(RESTORE_ON_FAIL.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_RESTORE"))
                .build();

        final Option noconsole = Option.builder(NO_CONSOLE.val())
                .argName(NO_CONSOLE.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_NOCONSOLE"))
                .build();

        final Option console = Option.builder(CliOption.CONSOLE.val())
                .argName(CliOption.CONSOLE.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_CONSOLE"))
                .build();

        // Up to three values, all optional, so from zero to three are accepted.
        final Option create_sample_params = Option.builder(CliOption.CREATE_SAMPLE.val())
                .argName(CliOption.CREATE_SAMPLE.val())
                .required(false)
                .hasArg(true)
                .numberOfArgs(3)
                .optionalArg(true)
                .desc(lang.txt("OP_CREATE_SAMPLE"))
                .build();

        // optionalArg(false) with numberOfArgs(2) makes restore require both of its values.
        final Option systemRestore = Option.builder(SYSTEM_RESTORE.val())
                .argName(SYSTEM_RESTORE.val())
                .required(false)
                .hasArg(true)
                .numberOfArgs(2)
                .optionalArg(false)
                .desc(lang.txt("OP_SYSTEM_RESTORE"))
                .build();

        // clear_recovery_data accepts zero, one or two values.
        final Option clearRecData = Option.builder(CLEAR_RECOVERY_DATA.val())
                .argName(CLEAR_RECOVERY_DATA.val())
                .required(false)
                .hasArg(true)
                .numberOfArgs(2)
                .optionalArg(true)
                .desc(lang.txt("OP_CLEAR_REC_DATA"))
                .build();

        final Option load_password = Option.builder(LOAD_PASSWORD.val())
                .argName(LOAD_PASSWORD.val())
                .required(false)
                .hasArg(false)
                .desc(lang.txt("OP_LOAD_PASSWORD"))
                .build();

        // At most one option of this group may be used. For example, -version -help together
        // raises AlreadySelectedException, which is a ParseException, so isValid() returns false.
        final OptionGroup singleOptions = new OptionGroup()
                .addOption(version)
                .addOption(help)
                .addOption(error_code)
                .addOption(create_sample_params);

        // console and noconsole exclude each other in the same way.
        final OptionGroup consoleGrp = new OptionGroup()
                .addOption(console)
                .addOption(noconsole);

        // Adding a group also registers each option it holds.
        options.addOptionGroup(singleOptions);
        options.addOption(settings);
        options.addOption(config);
        options.addOption(silent);
        options.addOption(config_values);
        options.addOption(preupgrade);
        options.addOption(listchecks);
        options.addOption(clearRecData);
        options.addOption(mode);
        options.addOptionGroup(consoleGrp);
        options.addOption(restoreOnFail);
        options.addOption(debug);
        options.addOption(zip);
        options.addOption(systemRestore);
        options.addOption(sid);
        options.addOption(zip_dest);
        options.addOption(regen_hash);
        options.addOption(follower);
        options.addOption(error_code);
        options.addOption(load_password);
    }

    public Options getOptions() {
        return options;
    }

    public boolean isValid() {
        // Under the CommandLineParser contract, passing true for stopAtNonOption makes the first
        // unrecognized token stop option parsing; that token and everything after it are kept as
        // leftover arguments instead of raising an error.
        final CommandLineParser cmdLineParser = new StrictParser();
        try {
            // commandLine is assigned only when parsing succeeds.
            commandLine = cmdLineParser.parse(getOptions(), args, true);
            return true;
        } catch (ParseException parseException) {
            // The message is kept so the caller can report it; no exception escapes this method.
            parseExceptionError = parseException.getMessage();
            return false;
        }
    }

    public CommandLine getParsedCommandLineArgs() {
        return commandLine;
    }

    public String getParseExceptionError() {
        return parseExceptionError;
    }

}
