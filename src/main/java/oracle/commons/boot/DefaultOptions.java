package oracle.commons.boot;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.boot.ContextMapper.CommonContext;
import oracle.commons.boot.StageMapper.CommonStage;
import oracle.commons.examiner.Examiner;

/**
 * The options in force while no utility is set: no utility, no language resources, no stages and
 * no context names.
 *
 */
class DefaultOptions implements UtilityOptions<DefaultConfig, DefaultStage, DefaultContext>
{
    /**
     * Without a utility there is no place for the examiner's record.
     */
    private final Examiner examiner = new Examiner(Optional.empty());


    @Override
    public Optional<Utility> getUtility()
    {
        // Empty here is how callers tell that no utility is running.
        return Optional.empty();
    }


    @Override
    public List<String> getDefaultLangResources()
    {
        return Collections.emptyList();
    }


    @Override
    public Examiner getExaminer()
    {
        return examiner;
    }


    @Override
    public DefaultContext getCommonContext(CommonContext context)
    {
        // Null for every name, so StageMapper.getCommonStage throws IllegalArgumentException for
        // any stage while these options are active.
        return null;
    }


    @Override
    public DefaultStage getCommonStage(CommonStage stage)
    {
        // Null matches the empty DefaultStage enum, which has no constant to return.
        return null;
    }
}
