package oracle.commonx.lang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgExceptionV2;
import oracle.upgrade.commons.pojos.Error;
import oracle.upgrade.commons.lang.BasicLanguage;

/**
 * This concrete class extends {@link BasicLanguage} as a singleton
 */
public class Language extends BasicLanguage implements Serializable {

    private static final long serialVersionUID = 5021293958011627957L;

    private static Language instance = null;

    /**
     * Constructor
     *
     * @param lang    Language identifier
     * @param country Country identifier
     */
    private Language(final String lang, final String country) {
        super(lang, country);
    }

    /**
     * @return Language bundle instance
     */
    public static Language getInstance() {
        // The instance is created lazily on first call and reused afterwards; a null return of
        // either system property is passed on to the base class as is.
        if (Language.instance != null) {
            return Language.instance;
        }

        // Language and country come from the JVM default locale properties, so the bundle follows
        // the host settings unless reset is called and the properties are changed first.
        Language.instance = new Language(
                System.getProperty("user.language"),
                System.getProperty("user.country")
        );

        return Language.instance;
    }

    /**
     * Same as {@link #getInstance()}, loading the default autoupgrade resources if nothing has been loaded yet
     *
     * @return A {@link Language} instance with the default autoupgrade resources
     */
    public static synchronized Language getInstanceWithDefaultResources() {
        Language lang = Language.getInstance();
        // A non-empty English dictionary means resources were already loaded, so the default
        // resources are added and populated only once per instance.
        if (lang.englishDictionary.size() > 0) {
            return lang;
        }

        // Both resource paths are loaded in one populate call; adding another resource later needs
        // a further explicit populate.
        return lang
                .addResource("/resources/autoupgrade/lang/text")
                .addResource("/resources/common/error_mgtm/errors")
                .populate();
    }

    /**
     * @param resource Resource location, extension isn't used
     * @return This instance
     */
    @Override
    public Language addResource(String resource) {
        resourceFiles.add(resource);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Language populate() {
        super.populate();
        return this;
    }

    /**
     * Drops the singleton so the next getInstance builds a new one with empty dictionaries;
     * existing references keep the old instance.
     */
    public static void reset() {
        Language.instance = null;
    }

    /**
     * Create a list of String to be printed out on the console
     *
     * @param errorCode which reader will only focus on
     * @return a List of String to be printed out on the console
     */
    public List<String> createErrorList(final String errorCode) {
        // Matches only the legacy key form, for example "ERROR1234.CAUSE", with group 1 being
        // "ERROR1234".
        Pattern staticPattern = Pattern.compile("^(ERROR\\d{4}).CAUSE");
        // Reuses the exception name pattern but anchors it on a ".CAUSE" suffix, so each error is
        // picked up once, through its cause key.
        Pattern dynamicPattern = Pattern.compile(AutoUpgExceptionV2.EXCEPTION_NAME_PATTERN.toString().replace("$", ".CAUSE$"));

        List<Error> errorKeys = this.nativeDictionary.keySet().stream().distinct()
                .map(s -> {
                    Matcher staticMatcher = staticPattern.matcher(s);
                    if (staticMatcher.matches()) {
                        String key = staticMatcher.group(1);
                        return new Error(
                                key + "@" + this.nativeDictionary.get(key + ".ERROR"),
                                this.nativeDictionary.get(key + ".CAUSE"), "N/A"
                        );
                    } else {
                        Matcher dynamicMatcher = dynamicPattern.matcher(s);
                        if (dynamicMatcher.matches()) {
                            // Joins the two captured groups with a hyphen for display, then drops
                            // the hyphen to rebuild the property key.
                            String errorName = dynamicMatcher.group(1) + "-" + dynamicMatcher.group(2);
                            String propKey = errorName.replace("-", "") + ".CAUSE";
                            // The legacy name is built from the numeric group so static and
                            // dynamic errors sort and print in the same shape.
                            String oldKey = String.format("ERROR%s", dynamicMatcher.group(2));
                            return new Error(
                                    oldKey + "@" + errorName,
                                    this.nativeDictionary.get(propKey), "N/A"
                            );
                        } else {
                            // Keys matching neither pattern become an "N/A" placeholder that the
                            // filter below removes.
                            return new Error("N/A", "N/A", "N/A");
                        }
                    }
                })
                .filter(e -> {
                    if (e.getError().equals("N/A")) {
                        return false;
                    } else if (errorCode != null && !errorCode.isEmpty()) {
                        // The part after "@" is compared with the upper-cased code, so the lookup
                        // ignores the caller's case; a null or empty code keeps every error.
                        return e.getError().split("@")[1].equals(errorCode.toUpperCase());
                    }
                    return true;
                })
                .sorted(Comparator.comparing(Error::getError))
                .collect(Collectors.toList());
        List<String> errorList = new ArrayList<>();
        for (Error e : errorKeys) {
            String[] errorSplit = e.getError().split("@");
            // Each error yields three lines: the ".ERROR" line, the ".CAUSE" line and a blank
            // separator.
            String error = String.format("%s%s  = %s", errorSplit[0], ".ERROR", errorSplit[1]);
            String cause = String.format("%s%s  = %s", errorSplit[0], ".CAUSE", e.getCause());
            errorList.add(error);
            errorList.add(cause);
            errorList.add("");
        }
        return errorList;
    }

    /**
     * Defines a language choice to be applied to the {@link Language} instance
     */
    public interface LangChoice {
        /**
         * Produces the suitable String for the given input
         *
         * @param input   Message or data to be evaluated
         * @param opts Choice options in String format
         * @return Application of the choice
         */
        String choice(String input, Object... opts);
    }
}
