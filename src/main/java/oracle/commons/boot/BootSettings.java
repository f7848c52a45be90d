/*
 * Keeps the process-wide UtilityOptions in one static field, starting from DefaultOptions.
 * getOptions casts that field to the type parameters the caller asks for. setOptions replaces it
 * only while no utility is present, and resetOptions goes back to the default.
 */
package oracle.commons.boot;

import java.util.Optional;
import java.util.function.Supplier;

import oracle.commons.pojo.CommonConfig;

/**
 * The BootSettings class bootstraps CommonMain with the specific UtilityOptions.
 * Any shared resource in these classes will rely on the static data originating from UtilityOptions.
 *
 */
public class BootSettings
{
    /**
     * Static and mutable, so every caller sees whichever options were set last.
     */
    private static UtilityOptions<?, ?, ?> options = new DefaultOptions();

    /**
     * Evaluated on each get, so it follows the current options and yields N/A while no utility is
     * set.
     */
    public static final Supplier<String> utilityName = () -> getOptions().getUtility()
            .map(Utility::getOfficialName).orElse("N/A");


    private BootSettings()
    {
    }


    @SuppressWarnings("unchecked")
    public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>>
    UtilityOptions<CONFIG, STAGE, CONTEXT> getOptions()
    {
        // The cast is unchecked, so wrong type parameters fail only later, where an element is
        // used.
        return (UtilityOptions<CONFIG, STAGE, CONTEXT>) options;
    }


    public static <CONFIG extends CommonConfig, STAGE extends Enum<STAGE>, CONTEXT extends Enum<CONTEXT>>
    void setOptions(Supplier<UtilityOptions<CONFIG, STAGE, CONTEXT>> options)
    {
        restrictChange();
        BootSettings.options = options.get();
    }


    public static void resetOptions()
    {
        options = new DefaultOptions();
    }


    /**
     * A change is allowed only while the current options have no utility; the exception carries
     * that utility's name.
     */
    private static void restrictChange()
    {
        Optional<Utility> utility = options.getUtility();
        if (utility.isPresent())
        {
            throw new IllegalStateException(utility.get().name());
        }
    }


    public static boolean isAutoUpgrade()
    {
        // An absent utility counts as AUTOUPGRADE, so this returns true when no utility is set.
        return getOptions().getUtility().orElse(Utility.AUTOUPGRADE) == Utility.AUTOUPGRADE;
    }
}
