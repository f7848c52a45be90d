/*
 * Maps the shared CommonContext constants onto the current utility's own context enum, through the
 * options held by BootSettings. The mapping can be returned as an Optional, or it can fail when it
 * is missing.
 */
package oracle.commons.boot;

import java.util.Optional;

public class ContextMapper
{
    public enum CommonContext
    {
        container_stage,
        dupg_pdbs_succeeded,
        fix_ups_list,
        successful_fixups,
        steady_data,
        tde_details_source,
        beforePlSqlValue,
        wait_signal
    }


    public static <CONTEXT extends Enum<CONTEXT>> Optional<CONTEXT> getCommonContextO(CommonContext context)
    {
        UtilityOptions<?, ?, CONTEXT> options = BootSettings.getOptions();
        return Optional.ofNullable(options.getCommonContext(context));
    }


    public static <CONTEXT extends Enum<CONTEXT>> CONTEXT getCommonContext(CommonContext context)
    {
        Optional<CONTEXT> commonContextO = getCommonContextO(context);
        // Throws IllegalArgumentException naming the constant when the options map it to null.
        return commonContextO.orElseThrow(() -> new IllegalArgumentException(context.name()));
    }
}
