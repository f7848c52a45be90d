package oracle.commons.pojo;

import java.util.List;

import oracle.upgrade.commons.dbinspector.tools.Check;

/**
 * The checks a utility runs.
 *
 * @param <CONFIG> the config type of the utility
 * @param <STAGE> the stage enum of the utility
 * @param <CONTEXT> the enum of the keys of the values a job keeps
 */
public interface ICheckList<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>> {

    /**
     * The wildcard lets checks with different result types sit in one list.
     */
    List<Check<CONFIG, STAGE, CONTEXT, ?>> getChecks();
}
