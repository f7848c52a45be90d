/*
 * Restore step that shuts down a RAC database registered with srvctl, using either the target or
 * the source environment. If the database is not registered, it logs that and returns without a
 * shutdown. The choice depends only on job context entries: if RAC_IN_TARGET or RAC_META_UPGRADE
 * is present, the target database is shut down through DispatcherHelperEngine; otherwise the
 * source database is.
 */
package oracle.upgrade.autoupgrade.utils.rollback.db;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.RestoreStep;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class SrvctlShutdown extends BackBone implements RestoreStep {

  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  /**
   * Each run uses only one of these two databases, chosen by the job context.
   */
  private final Database dbSource;
  private final Database dbTarget;

  public SrvctlShutdown(int jobId, UpgradeConfig uc, UpgLogger logger, Database dbSource, Database dbTarget) {
    super(jobId);
    this.uc = uc;
    this.logger = logger;
    this.dbSource = dbSource;
    this.dbTarget = dbTarget;
  }

  private void shutdownWithTargetEnv() throws AutoUpgException {
    logger.info(lang.entxt("REST_M1", dbTarget));
    // The helper carries the target database, config, logger and job id, and a failed shutdown
    // surfaces as AutoUpgException.
    DispatcherHelperEngine.shutdownTargetRAC(new DispatcherHelper.DispatcherHelperBuilder().db(dbTarget).uc(uc).logger(logger).job(getJob().getJobId()).build());
  }

  private void shutdownWithSourceEnv() throws AutoUpgException {
    logger.info(lang.entxt("REST_M2", dbSource));
    DispatcherHelperEngine.shutdownSourceRAC(new DispatcherHelper.DispatcherHelperBuilder().db(dbSource).uc(uc).logger(logger).job(getJob().getJobId()).build());
  }

  @Override
  public void runStep() throws AutoUpgException {
    logger.info(lang.entxt("START"));
    if (!uc.getRACInfo().isRegisteredOnSrvctl()) {
      logger.info(lang.entxt("REST_M3"));
      return;
    }
    Map<String, String> map = getFullContext();
    // These keys are only logged; a key such as RAC_IN_TARGET lowercases to rac_in_target and is
    // kept, and the English locale keeps the lowercasing the same under any default locale.
    List<String> keys = map.keySet()
        .stream()
        .filter(key -> key.toLowerCase(Locale.ENGLISH).startsWith("rac"))
        .collect(Collectors.toList());
    logger.info(keys.toString());
    Optional<String> opcTarget = getJobContext(RollBackList.RAC_IN_TARGET.name());
    Optional<String> opcUpg = getJobContext(RollBackList.RAC_META_UPGRADE.name());
    // Only whether an entry exists is checked, not its value, so either key alone selects the
    // target environment.
    boolean racIsInTarget = opcUpg.isPresent() || opcTarget.isPresent();
    logger.info(lang.entxt("REST_M4", racIsInTarget));
    if (racIsInTarget) {
      shutdownWithTargetEnv();
    } else {
      shutdownWithSourceEnv();
    }
    logger.info(lang.entxt("END"));
  }
}
