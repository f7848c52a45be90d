package oracle.commons.pojo;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import oracle.commons.utils.errors.CommonException;
import oracle.commonx.errors.JobAbortRequest;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.reports.ReportFactory;

/**
 * What the database inspector (checks and fixups) needs to know of the utility it runs in: the
 * job, how containers are named in each stage, where results are kept and how they are reported.
 *
 * @param <CONFIG> the config type of the utility
 * @param <STAGE> the stage enum of the utility
 * @param <CONTEXT> the enum of the keys of the values a job keeps
 * @param <JOB> the job type of the utility
 */
public interface IDbiUtils<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

    /**
     * This is the job whose values and restore points the checks read and write.
     */
    JOB getJob();

    /**
     * @param conName a container name
     * @return the name the container has in the target, empty when it keeps its name
     */
    Optional<String> translateName(String conName);

    /**
     * @return the names of the containers the checks run in
     */
    List<String> configToConNames();

    /**
     * @return the name of the container the database-wide checks run in
     */
    String configToConName();

    /**
     * @return the key the fixups of the stage given are kept under
     */
    CONTEXT fxContextValue(Supplier<Optional<STAGE>> supplier);

    /**
     * Unlike fxContextValue, this may give no key at all.
     */
    Optional<CONTEXT> opcFxContextValue(Supplier<Optional<STAGE>> supplier);

    /**
     * @return whether the checks register their results in the job
     */
    boolean registerCheck();

    List<String> getPdbNamesList(STAGE stage);

    STAGE stageValueOf(String stage);

    /**
     * The three parameter files are before, during and after the upgrade; tempDir is the place the
     * checks get for their files.
     */
    ICheckList<CONFIG, STAGE, CONTEXT> getCheckList(SteadyData<CONFIG, STAGE> steadyData, Path beforeUpgPFile,
            Path duringUpgPFile, Path afterUpgPFile, Path tempDir, UpgLogger logger);

    /**
     * Loads what the checks need from the database into the steady data.
     */
    void loadSteadyDataContext(SteadyData<CONFIG, STAGE> steadyData) throws JobAbortRequest, CommonException;

    /**
     * The results are grouped under a string key, each group holding a list of check results.
     */
    ReportFactory<?, ?> getReportFactory(Map<String, List<CheckResult<STAGE>>> checksResults,
            SteadyData<CONFIG, STAGE> steadyData);

    /**
     * @return the stages whose failure leaves the parameter files changed
     */
    Predicate<STAGE> getFailingStagePredicateForChangingPFiles();

    Optional<Container> getContainer(String conName, STAGE stage);

    /**
     * The result is empty for a stage that has no key of its own.
     */
    Optional<CONTEXT> stageToContextValue(STAGE stage);
}
