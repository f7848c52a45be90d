/*
 * Writes a sample configuration or settings file to disk, taking the output path from the task
 * arguments or from a default location. The constructor parses the arguments once into the maker
 * type and the target file, and for auto_config it also builds an AutoConfigFile that later
 * supplies real SID, home and log-directory values. create() then makes the directory and writes
 * the file. For config and auto_config the subclass supplies the bytes through getConfigContent,
 * normally by passing template text to generateContent, which expands {NAME} placeholders into
 * localized text, a mandatory-parameters section and optional parameter blocks, then resolves
 * line-start <prefix> tokens. Settings files are copied from their template with no placeholder
 * expansion.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CliOption;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.io.ResourceFinder;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.BootStopRequest;
import oracle.commonx.utils.pojos.SettingTemplate;

import org.apache.commons.cli.CommandLine;

public abstract class ConfigFileMaker {

    /**
     * Marker placeholders in a template: {-MANDATORY-} starts the list of required parameter names
     * and {-BLOCKS-} starts the list of optional ones; generateContent removes each marker's own
     * line.
     */
    protected static final String MANDATORY = "-MANDATORY-";
    protected static final String BLOCKS = "-BLOCKS-";
    /**
     * Pieces of generated message keys: buildParam joins SCFM, the parameter name and one suffix,
     * e.g. CFM_SID_KEY; CFMBAR and CFMMANDATORYTEXT are keys for the separator line and the
     * mandatory heading.
     */
    private static final String SCFM = "CFM_";  // -- short cfm (SCFM)
    private static final String SKEY = "_KEY";
    private static final String SEXAMPLE = "_EXAMPLE";
    private static final String SDESC = "_DESC";
    private static final String CFMBAR = "CFM_BAR";
    private static final String CFMMANDATORYTEXT = "CFM_MANDATORY_TEXT";

    protected final ConfigMakerType type;
    protected final Path targetDirectory;
    protected final Path fileName;
    protected final Map<String, String> buildInfo;
    protected final Language lang;
    protected final boolean hasConfigType;
    private final CommandLine commandLine;
    /**
     * Set only for auto_config; when present, its SID, homes and log directory override the
     * built-in defaults in the get helpers below.
     */
    private final AutoConfigFile autoConfigFile;

    protected ConfigFileMaker(String[] taskOptions, Map<String, String> buildInfo,
            Function<String, Boolean> isConfigType, CommandLine commandLine) {

        // -- PART 1, detect type of maker, config / settings / auto_config
        lang = Language.getInstance();
        // The first argument must name a ConfigMakerType exactly; valueOf throws
        // IllegalArgumentException for anything else.
        this.type = ConfigMakerType.valueOf(taskOptions[0]);
        this.commandLine = commandLine;

        // -- hasConfigType tells us whether the last argument of a 'config' request names a config type
        String lastArg = taskOptions[taskOptions.length-1];
        this.hasConfigType = type == ConfigMakerType.config && taskOptions.length >= 2 && isConfigType.apply(lastArg);
        // A file argument exists when three arguments are given, or two whose last is not a config
        // type; e.g. {config, full} uses the default name, while {config, out.cfg} and {config,
        // out.cfg, full} both write out.cfg.
        final boolean hasFileArg = taskOptions.length == 3 || (taskOptions.length == 2 && !hasConfigType);
        // -- see do we have path/filename
        if (hasFileArg) {
            try {
                fileName = Utilities.getPathNoSymlinks(Paths.get(taskOptions[1]));
            } catch (IOException e) {
                // A path that cannot be resolved ends the run with an error instead of falling
                // back to the default location.
                StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", taskOptions[0], taskOptions[1]));
                throw new BootStopRequest();
            }
        } else {
            final String sourcePath;
            // -- PART 2, no path given: use oracle base (or temp) when running from an inventory home, otherwise the current directory
            if (AutoConfigFile.isHomeInOraInst(Paths.get(System.getProperty("user.dir")).toAbsolutePath().toString())) {
                sourcePath = AutoConfigFile.getOracleBaseOrTemp(commandLine.getOptionValue(CliOption.SID.val()));
            } else {
                sourcePath = Paths.get(System.getProperty("user.dir")).toAbsolutePath().toString();
            }
            fileName = Paths.get(
                    sourcePath,
                    type == ConfigMakerType.config ? "sample_config.cfg" :
                            (type == ConfigMakerType.auto_config ? "auto_config.cfg" : "sample_settings.cfg"));
        }

        // Built after fileName is fixed because it is given the output directory; for other types
        // it stays null, which makes every get helper use its defaults.
        this.autoConfigFile = type == ConfigMakerType.auto_config ?
                new AutoConfigFile(commandLine.getOptionValue(CliOption.SID.val()), fileName.getParent().toString()) : null;

        this.targetDirectory = fileName.getParent();
        this.buildInfo = buildInfo;
    }

    /**
     * Returns the text between each brace pair, without the braces, in order of appearance; e.g.
     * "a {X} b {Y}" gives [X, Y], and text with no braces gives an empty array.
     */
    protected static String[] findParametersInTextCB(String text) {
        List<String> allMatches = new ArrayList<>();
        Pattern pattern = Pattern.compile("(?<=\\{)([^\\}]+)(?=\\})");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            allMatches.add(matcher.group());
        }
        return allMatches.toArray(new String[allMatches.size()]);
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and rejoins the words with
     * single spaces; e.g. "source home" becomes "Source Home".
     */
    protected static String capitalizeAll(String input) {
        return Arrays.stream(input.split("\\s+"))
            .map(t -> t.substring(0, 1).toUpperCase() + t.substring(1))
            .collect(Collectors.joining(" "));
    }

    /**
     * Supplies the full file bytes for config and auto_config; it is not called for settings.
     */
    protected abstract byte[] getConfigContent();

    /**
     * Creates the output directory first, then writes according to type and returns the written
     * path as a string; any I/O failure prints OP_FILE_ERROR and throws BootStopRequest.
     */
    protected String create() {
        boolean targetExists = Files.exists(targetDirectory) && Files.isDirectory(targetDirectory);
        if (!targetExists) {
            try {
                Files.createDirectories(targetDirectory);
            } catch (IOException e) {
                StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", fileName, targetDirectory));
                throw new BootStopRequest();
            }
        }
        switch (type) {
            case auto_config:
            case config:
                return assembleConfigFile();
            case settings:
                return createInternalSettingsFile();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Copies the internal settings template text as it is; Files.write with no options creates the
     * file or truncates an existing one.
     */
    private String createInternalSettingsFile() {
        try {
            final ResourceFinder resourceFinder = new ResourceFinder(SettingTemplate.INTERNAL_SETTING.val());
            Files.write(fileName, resourceFinder.getResourceAsText().getBytes());
            return fileName.toString();
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", fileName, targetDirectory));
            throw new BootStopRequest();
        }
    }

    private String assembleConfigFile() {
        try {
            // CREATE with TRUNCATE_EXISTING overwrites any file already at the path.
            Files.write(fileName, getConfigContent(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return fileName.toString();
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", fileName, targetDirectory));
            throw new BootStopRequest();
        }
    }

    /**
     * Replaces each {key} with its value; quoteReplacement keeps $ and backslashes in values
     * literal, while the key is placed into the regex unquoted. After all tags are applied,
     * line-start <prefix> tokens are resolved.
     */
    protected String processContent(String rawContent, Map<String, String> replaceTags) {
        for (Map.Entry<String, String> e : replaceTags.entrySet()) {
            String key = "\\{" + e.getKey() + "}";
            String val = e.getValue();
            rawContent = rawContent.replaceAll(key, Matcher.quoteReplacement(val));
        }
        return loadPrefix(rawContent);
    }

    /**
     * Scans the template's placeholders in order and handles each name by position. Before any
     * marker, a name becomes its localized text with build details filled in. After {-MANDATORY-},
     * the names up to {-BLOCKS-} are gathered into one mandatory section that is prepended to the
     * content. After {-BLOCKS-}, every later name is replaced in place by its own block. The tag
     * map is applied at the end by processContent, and a trailing newline is added.
     */
    protected String generateContent(String content) {
        Map<String, String> replaceTags = new HashMap<>();
        String[] listParams = findParametersInTextCB(content);
        boolean bGenerateB = false;
        boolean bGenerateM = false;
        for (int i=0; i<listParams.length; i++) {
            String param = listParams[i];
            if (bGenerateM) {
                boolean bContinue = true;
                List<String> lParams = new ArrayList<>();
                while(bContinue) {
                    param = listParams[i];
                    // Stepping back two here, plus the +1 below and the for-loop increment, leaves
                    // i on the {-BLOCKS-} entry, so the outer loop handles that marker next; e.g.
                    // with markers at 0 and 4, entries 1 to 3 are collected and scanning resumes
                    // at 4.
                    if (param.equals(BLOCKS)) { bContinue = false; i = i - 2; }
                    else if (!param.isEmpty()) {
                        // Each mandatory name's own line is deleted because its text reappears
                        // inside the built section.
                        content = content.replace("{" + param + "}" + Constants.NEW_LINE, "");
                        lParams.add(param);
                    }
                    i = i + 1;
                }
                replaceTags.putAll(buildBlocks(lParams, MANDATORY));
                // The section goes before the rest of the content, and its marker entry is dropped
                // from the map so only the per-parameter KEY, DESC and EXAMPLE tags reach
                // processContent.
                content = replaceTags.get(MANDATORY) + content;
                replaceTags.remove(MANDATORY);
                bGenerateM = false;
            }
            else if (bGenerateB) {
                // bGenerateB stays true once set, so every name after {-BLOCKS-} is expanded into
                // a block at its original position.
                replaceTags.putAll(buildBlocks(Collections.singletonList(param), BLOCKS));
                content = content.replace("{" + param + "}", replaceTags.get(BLOCKS));
                replaceTags.remove(BLOCKS);
            }
            else if (param.equals(BLOCKS)) {
                content = content.replace("{"+ BLOCKS +"}" + Constants.NEW_LINE, "");
                bGenerateB = true;
            }
            else if (param.equals(MANDATORY)) {
                content = content.replace("{"+ MANDATORY +"}" + Constants.NEW_LINE, "");
                bGenerateM = true;
            }
            else {
                // Plain names are looked up as message keys; the localized text may itself contain
                // detail names such as {NumberVersion}.
                replaceTags.put(param, loadDetailsInProperty(lang.txt(param)));
            }
        }

        return processContent(content, replaceTags) + Constants.NEW_LINE;
    }

    /**
     * Fills in only the known build and environment names in a localized string and leaves unknown
     * brace names as they are; the map is built only when the string contains any braces.
     */
    protected String loadDetailsInProperty(String resultProperty) {
        String[] listParams = findParametersInTextCB(resultProperty);
        if (listParams.length > 0) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("NumberVersion", buildInfo.get("build.version"));
            paramMap.put("BuildDate", buildInfo.get("build.date"));
            paramMap.put("Sid", getSID());
            paramMap.put("SourceHome", getSourceHome());
            paramMap.put("TargetHome", getTargetHome());
            paramMap.put("GlobalGlobalLogDir", getLogDir());
            paramMap.put("LogDir", getLogDir());
            // UpgPatch takes the directory name of whichever utility is running.
            paramMap.put("UpgPatch", BootSettings.isAutoUpgrade()?Utility.AUTOUPGRADE.getDirName():Utility.AUTOPATCH.getDirName());

            for (String param : listParams) {
                if (paramMap.containsKey(param)) {
                    resultProperty = resultProperty.replace("{" + param + "}", paramMap.get(param));
                }
            }
        }
        return resultProperty;
    }

    /**
     * Returns ORCL unless auto_config found a SID.
     */
    private String getSID() {
        if (autoConfigFile != null && autoConfigFile.getSID() != null) {
            return autoConfigFile.getSID();
        }
        return "ORCL";
    }

    /**
     * Falls back to a home path for the first version listed in build.supported_target_versions;
     * e.g. a list "a,b" gives the home for a.
     */
    private String getSourceHome() {
        if (autoConfigFile != null && autoConfigFile.getSourceHome() != null) {
            return autoConfigFile.getSourceHome();
        }
        // -- default value, with lowest possible version
        String minSourceVersion = buildInfo.get("build.supported_target_versions").split(",")[0];
        return getHomePath(minSourceVersion);
    }

    /**
     * Falls back to a home path for build.max_target_version.
     */
    private String getTargetHome() {
        if (autoConfigFile != null && autoConfigFile.getTargetHome() != null) {
            return autoConfigFile.getTargetHome();
        }
        // -- default value, with highest possible version
        String maxTargetVersion = buildInfo.get("build.max_target_version");
        return getHomePath(maxTargetVersion);
    }

    /**
     * Joins the elements with Constants.FILE_SEP, and the empty first element yields a leading
     * separator; with "/", version v gives /u01/app/oracle/product/v/dbhome_1. On Windows the
     * first three elements become C:, app and Administrator.
     */
    private String getHomePath(String version) {
        String[] pathElements = { "", "u01", "app", "oracle", "product", version, "dbhome_1"};
        if (Constants.IS_WINDOWS) {
            pathElements[0] = "C:";
            pathElements[1] = "app";
            pathElements[2] = "Administrator";
        }
        return String.join(Constants.FILE_SEP, pathElements);
    }

    /**
     * The default is tmp/autoupgrade under a leading separator, or under C: on Windows, joined
     * with Constants.FILE_SEP.
     */
    private String getLogDir() {
        if (autoConfigFile != null && autoConfigFile.getAutoupgLogDir() != null) {
            return autoConfigFile.getAutoupgLogDir();
        }
        String[] pathElements = { "", "tmp", "autoupgrade"};
        if (Constants.IS_WINDOWS) {
            pathElements[0] = "C:";
            pathElements[1] = "tmp";
            pathElements[2] = "autoupgrade";
        }
        return String.join(Constants.FILE_SEP, pathElements);
    }

    /**
     * Returns the per-parameter KEY, EXAMPLE and DESC texts plus the finished block text stored
     * under blockName; any other blockName yields an empty map. Each block opens with the
     * localized CFM_BAR line.
     */
    protected Map<String, String> buildBlocks(List<String> lParams, String blockName) {
        Map<String, String> replaceTags = new HashMap<>();

        StringBuilder tempParam = new StringBuilder(lang.txt(CFMBAR)).append(Constants.NEW_LINE);
        switch (blockName) {
            case MANDATORY:
                replaceTags.put(MANDATORY, buildBlocksMandatory(lParams, tempParam, replaceTags).toString());
                break;
            case BLOCKS:
                replaceTags.put(BLOCKS, buildBlocksBlock(lParams, tempParam, replaceTags).toString());
                break;
            default:
                    //No action...
        }
        return replaceTags;
    }

    /**
     * Lays out a heading (#, the mandatory text, #), then a "# {KEY}" and "# {DESC}" line pair per
     * parameter, a closing # and bar, and finally one assignment line per parameter; the braces
     * are left as tags for processContent to fill.
     */
    protected StringBuilder buildBlocksMandatory(List<String> lParams, StringBuilder tempParam, Map<String, String> replaceTags) {
        tempParam.append("#").append(Constants.NEW_LINE).append(lang.txt(CFMMANDATORYTEXT)).append(Constants.NEW_LINE).append("#").append(Constants.NEW_LINE);
        StringBuilder tempParamT = new StringBuilder();
        StringBuilder tempParamB = new StringBuilder();
        for (String param : lParams) {

            String blockKey = buildParam(param.toUpperCase(), SKEY);
            replaceTags.put(blockKey, lang.txt(blockKey));

            String blockExample = buildParam(param.toUpperCase(), SEXAMPLE);
            replaceTags.put(blockExample, loadDetailsInProperty(lang.txt(blockExample)));

            String blockDesc = buildParam(param.toUpperCase(), SDESC);
            replaceTags.put(blockDesc, loadDetailsInProperty(lang.txt(blockDesc)));

            tempParamT
                .append("#").append(" ").append("{").append(blockKey).append("}").append(Constants.NEW_LINE)
                .append("#").append(" ").append("{").append(blockDesc).append("}").append(Constants.NEW_LINE);

            // Outside auto_config, each assignment uses the localized example value.
            if (autoConfigFile == null) {
                tempParamB.append("{").append(blockKey).append("}").append("=").append("{").append(blockExample).append("}").append(Constants.NEW_LINE);
                continue;
            }

            // An auto_config target_home with zero or several candidate homes is written as
            // commented-out lines, one per candidate, so zero candidates produce no line; a null
            // array or exactly one candidate falls through to the computed value.
            if (
                    param.equals("target_home") &&
                    autoConfigFile.getPossibleTargetHome() != null &&
                    autoConfigFile.getPossibleTargetHome().length != 1) {

                for (String targetHome : autoConfigFile.getPossibleTargetHome()) {
                    tempParamB
                            .append("#")
                            .append("{").append(blockKey).append("}")
                            .append("=")
                            .append(targetHome)
                            .append(Constants.NEW_LINE);
                }
            } else {
                // buildParamAuto turns the name into a detail placeholder that
                // loadDetailsInProperty resolves; e.g. source_home becomes {SourceHome} and then
                // the value of getSourceHome(). A name with no matching detail is written as its
                // literal brace text.
                tempParamB
                        .append("{").append(blockKey).append("}")
                        .append("=")
                        .append(loadDetailsInProperty(buildParamAuto(param)))
                        .append(Constants.NEW_LINE);
            }

        }
        tempParam.append(tempParamT).append("#").append(Constants.NEW_LINE).append(lang.txt(CFMBAR)).append(Constants.NEW_LINE).append(tempParamB);
        return tempParam;
    }

    /**
     * Uses only the first name in the list and writes its assignment behind a leading # with the
     * example value.
     */
    protected StringBuilder buildBlocksBlock(List<String> lParams, StringBuilder tempParam, Map<String, String> replaceTags) {
        String blockKey = buildParam(lParams.get(0).toUpperCase(), SKEY);
        replaceTags.put(blockKey, lang.txt(blockKey));

        String blockExample = buildParam(lParams.get(0).toUpperCase(), SEXAMPLE);
        replaceTags.put(blockExample, loadDetailsInProperty(lang.txt(blockExample)));

        String blockDesc = buildParam(lParams.get(0).toUpperCase(), SDESC);
        replaceTags.put(blockDesc, loadDetailsInProperty(lang.txt(blockDesc)));

        tempParam
            .append("#").append(Constants.NEW_LINE)
            .append("#").append(" ").append("{").append(blockKey).append("}").append(Constants.NEW_LINE)
            .append("#").append(" ").append("{").append(blockDesc).append("}").append(Constants.NEW_LINE)
            .append("#").append(Constants.NEW_LINE).append(lang.txt(CFMBAR)).append(Constants.NEW_LINE)
            .append("#").append("{").append(blockKey).append("}").append("=").append("{").append(blockExample).append("}").append(Constants.NEW_LINE);

        return tempParam;
    }

    /**
     * Dots become underscores and the name is upper-cased; e.g. ("a.b", SKEY) becomes CFM_A_B_KEY.
     */
    protected String buildParam(String param, String blockKey) {
        return SCFM + param.replace(".", "_").toUpperCase() + blockKey;
    }

    /**
     * Underscores and dots split the name into words, each word is capitalized, and the spaces are
     * removed; e.g. target_home becomes {TargetHome} and log_dir becomes {LogDir}.
     */
    protected String buildParamAuto(String param) {
        return "{" + capitalizeAll(param.replace("_", " ").replace(".", " ")).replaceAll("\\s+", "") + "}";
    }

    /**
     * Replaces <prefix> only at the start of a line, plain or after #, with upg1 for AutoUpgrade
     * and patch1 otherwise; a <prefix> at the very start of the text has no preceding newline and
     * is left unchanged.
     */
    protected String loadPrefix(String rawContent) {
        String prefix = BootSettings.isAutoUpgrade() ? "upg1" : "patch1";
        if (rawContent.contains("\n<prefix>")) {
            rawContent = rawContent.replace("\n<prefix>", "\n" + prefix);
        }
        if (rawContent.contains("\n#<prefix>")) {
            rawContent = rawContent.replace("\n#<prefix>", "\n#" + prefix);
        }
        return rawContent;
    }
}
