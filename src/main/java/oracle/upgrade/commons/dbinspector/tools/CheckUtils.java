package oracle.upgrade.commons.dbinspector.tools;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import oracle.commons.boot.ContextMapper;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.logger.UpgLogger;

/**
 * Keeps, in the context of each container of a job, the checks whose fixup succeeded. The context
 * is kept with the job, so it outlives the run that wrote it.
 */
public final class CheckUtils {

  private CheckUtils() {
  }

  private static <STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,
      JOB extends CommonJob<STAGE, CONTEXT, JOB>> Set<String> successfulFixups(JOB job, String conName) {
    CONTEXT key = ContextMapper.getCommonContext(ContextMapper.CommonContext.successful_fixups);
    Optional<Set<String>> fixups = job.getFromDB(conName, key);
    // A container with no record yields a new empty set. It is stored only when fixupSucceeded
    // saves it.
    return fixups.orElseGet(HashSet::new);
  }

  /**
   * @return whether the fixup of the check succeeded in the container
   */
  public static <STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,
      JOB extends CommonJob<STAGE, CONTEXT, JOB>> boolean fixupWasSuccessful(JOB job, Class<?> check, String conName) {
    // Matched by class name, the same name Check uses as checkName. So fixupSucceeded must be
    // given that name.
    return successfulFixups(job, conName).contains(Utilities.getClassName(check));
  }

  /**
   * As fixupWasSuccessful, for a check of the same job run earlier or now; logs the answer.
   */
  public static <STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,
      JOB extends CommonJob<STAGE, CONTEXT, JOB>> boolean fixupSuccessfulInPreviousJobOrThisOne(
          JOB job, CommonConfig config, UpgLogger logger, Class<?> check, String conName) {
    // Same answer as fixupWasSuccessful. Earlier runs count because the context is kept with the
    // job.
    boolean successful = fixupWasSuccessful(job, check, conName);
    logger.info(Utilities.getClassName(check) + " fixup succeeded in " + conName + " of " + config.getDbName() + ": " + successful);
    return successful;
  }

  /**
   * Records that the fixup of the check succeeded in the container.
   */
  public static synchronized <STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>,
      JOB extends CommonJob<STAGE, CONTEXT, JOB>> void fixupSucceeded(JOB job, String checkName, String conName) {
    // Read, add and save run under the CheckUtils class lock, so concurrent fixups in this process
    // do not drop each other's names.
    Set<String> fixups = successfulFixups(job, conName);
    fixups.add(checkName);
    // A new set is saved, not the one that was read.
    job.saveToDB(conName, ContextMapper.getCommonContext(ContextMapper.CommonContext.successful_fixups), new HashSet<>(fixups));
  }
}
