package oracle.commons.boot;

/**
 * Maps the stages the shared code names onto the stage enum that the active utility defines.
 */
public class StageMapper
{
    public enum CommonStage
    {
        PRECHECKS,
        PREFIXUPS,
        POSTCHECKS,
        POSTFIXUPS
    }


    private StageMapper()
    {
    }


    /**
     * Throws IllegalArgumentException naming the stage when the current utility has no such stage.
     */
    public static <STAGE extends Enum<STAGE>> STAGE getCommonStage(CommonStage stage)
    {
        // STAGE is chosen by the caller and not checked against the utility's stage enum; through
        // erasure a wrong choice fails only where the caller uses the result.
        UtilityOptions<?, STAGE, ?> options = BootSettings.getOptions();
        STAGE utilityStage = options.getCommonStage(stage);
        if (utilityStage == null)
        {
            throw new IllegalArgumentException(stage.name());
        }
        return utilityStage;
    }
}
