/*
 * Checks that each pluggable database in the configuration's list is open in a mode and status
 * suited to the deploy mode, and serves as the base for the database-level check. isValidSetup
 * derives the accepted open modes, the expected status, the action and the source-or-target
 * database from depMode, then walks the PDB list. Under EXCLUDE, a PDB in the wrong mode or status
 * is removed from the configuration's own list in place. Otherwise, a PDB outside the accepted
 * modes is reopened. A query failure stops the walk, an empty list at the end fails unless the CDB
 * root is included, and failure text builds up in sb and enSb.
 */
package oracle.commonx.config.jvalid;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;

public class PDBsAreOpenInRightState<CONFIG extends CommonConfig> implements Validable<CONFIG> {

  protected final Language lang = Language.getInstance();
  protected final UpgLogger logger;
  /**
   * Localized and English failure text. Nothing here clears them, so repeated calls on one
   * instance keep appending.
   */
  protected final StringBuilder sb = new StringBuilder();
  protected final StringBuilder enSb = new StringBuilder();
  protected final DeployMode depMode;

  /**
   * EXCLUDE drops a PDB in the wrong state from the list; OPEN_IN_EXPECTED_MODE reopens it
   * instead.
   */
  protected enum DBAction {
    EXCLUDE,
    OPEN_IN_EXPECTED_MODE

  }

  protected PDBsAreOpenInRightState(final UpgLogger logger, final DeployMode depMode) {
    this.depMode = depMode;
    this.logger = logger;
  }

  public static <CONFIG extends CommonConfig> PDBsAreOpenInRightState<CONFIG> newInstance(final UpgLogger logger, final DeployMode depMode) {
    return new PDBsAreOpenInRightState<>(logger, depMode);
  }

  @Override
  public boolean appliesTo(final CONFIG config, final DeployMode depMode) {
    return !config.getCommonWorkOption().isUnplugRelocate() && config.isCdb() && depMode != DeployMode.UPGRADE &&
      !config.getCommonWorkOption().isStandbyDeploy();
  }

  @Override
  public boolean isValidSetup(final CONFIG config, final DeployMode depMode) {
    logger.info(lang.entxt("START"));
    final DBStatus expectedState = getExpectedState(config);
    final DBAction action = getExpectedAction();
    final List<DBOpenMode> expectedOpenMode = expectedOpenMode();
    final CommonDatabase<CONFIG> db = getDatabase(config);
    logger.info(lang.entxt("PAOIR_M4", config.getSid(), config.getPdbList().toString()));
    // An explicit iterator is used so iterator.remove can drop a PDB from the configuration's list
    // during the walk.
    for (final Iterator<Container> iterator = config.getPdbList().iterator(); iterator.hasNext();) {
      final Container container = iterator.next();
      try {
        final DBOpenMode openMode = db.queryPdbOpenMode(container.getName()).orElseThrow(SQLException::new);
        final DBStatus status = db.queryDbStatus(container.getName()).orElseThrow(SQLException::new);
        // A PDB is wrong if its open mode is not accepted or its status differs from the expected
        // one. For example, in ANALYZE a READ_ONLY PDB whose status is OPEN passes.
        final boolean isWrongExpectedState = !expectedOpenMode.contains(openMode) || status != expectedState;
        if (isWrongExpectedState && action == DBAction.EXCLUDE) {
          iterator.remove();
          StdUtil.println(lang.txt("JS_PDB_NOT_AVAILABLE", container.getName(), config.getSid(), openMode));
          logger.warn(lang.entxt("JS_PDB_NOT_AVAILABLE", container.getName(), config.getSid(), openMode),
            lang.txt("JS_PDB_NOT_AVAILABLE", container.getName(), config.getSid(), openMode));
          continue;
        }
        // Under OPEN_IN_EXPECTED_MODE only the open mode is rechecked here, so a PDB in an
        // accepted mode but another status is left as it is. PDB$SEED is never reopened.
        if (expectedOpenMode.contains(openMode) || container.getName().equals("PDB$SEED")) {
          continue;
        }
        // Under OPEN_IN_EXPECTED_MODE the list is the singleton READ_WRITE, so this is READ_WRITE.
        final DBOpenMode newOpenMode = expectedOpenMode.get(0);
        logger.infoBoth("JS_25", container.getName(), openMode, newOpenMode);
        StdUtil.println(lang.txt("JS_25", container.getName(), openMode, newOpenMode));
        // OPEN_MIGRATE is expected only for UPGRADE, or for deploy with unplug-relocate. In that
        // case the PDB is opened for upgrade instead of in newOpenMode.
        if (expectedState == DBStatus.OPEN_MIGRATE) {
          db.dbOpenPdbForUpgrade(container.getName());
        } else {
          db.dbOpenPDB(newOpenMode, container.getName());
        }
      } catch (final SQLException e) {
        sb.append(lang.txt("PAOIR_M1", container.getName(), config.getDbName()));
        enSb.append(lang.entxt("PAOIR_M1", container.getName(), config.getDbName()));
        logger.error(e.getMessage(), e);
        // Returns on the first failing PDB. Later PDBs are neither checked nor reopened, and
        // earlier removals from the list remain.
        return false;
      }
    }
    logger.info(lang.entxt("PAOIR_M5", config.getSid(), config.getPdbList().toString()));
    // After exclusions, an empty list fails unless the CDB root is included.
    if (config.getPdbList().size() == 0 && !config.isIncludeCDBRoot()) {
      logger.warnBoth("PAOIR_M3", config.getDbName(), expectedOpenMode.toString());
      sb.append(lang.txt("PAOIR_M3", config.getDbName(), expectedOpenMode.toString()));
      enSb.append(lang.entxt("PAOIR_M3", config.getDbName(), expectedOpenMode.toString()));
      return false;
    }
    logger.info(lang.entxt("END"));
    return true;
  }

  /**
   * DEPLOY, FAST_DEPLOY, FIXUPS, POSTFIXUPS and UPGRADE accept only READ_WRITE, and every other
   * mode accepts three modes. The first element is the reopen target.
   */
  protected List<DBOpenMode> expectedOpenMode() {
    final List<DBOpenMode> expectedOpenMode;
    switch (depMode) {
      case DEPLOY, FAST_DEPLOY, FIXUPS, POSTFIXUPS, UPGRADE:
        expectedOpenMode = Collections.singletonList(DBOpenMode.READ_WRITE);
        break;
      default:
        expectedOpenMode = Arrays.asList(DBOpenMode.READ_ONLY, DBOpenMode.READ_ONLY_WITH_APPLY, DBOpenMode.READ_WRITE);
        break;
    }
    return expectedOpenMode;
  }

  /**
   * Uses the same grouping as expectedOpenMode: the modes that demand READ_WRITE reopen PDBs, and
   * all others exclude them.
   */
  protected DBAction getExpectedAction() {
    final DBAction action;
    switch (depMode) {
      case DEPLOY, FAST_DEPLOY, FIXUPS, POSTFIXUPS, UPGRADE:
        action = DBAction.OPEN_IN_EXPECTED_MODE;
        break;
      default:
        action = DBAction.EXCLUDE;
        break;
    }
    return action;
  }

  /**
   * Gives OPEN_MIGRATE for UPGRADE, and for DEPLOY or FAST_DEPLOY when unplug-relocate is set;
   * every other case gives OPEN.
   */
  protected DBStatus getExpectedState(final CONFIG config) {
    switch (depMode) {
      case DEPLOY, FAST_DEPLOY:
        if (!config.getCommonWorkOption().isUnplugRelocate()) {
          return DBStatus.OPEN;
        } else {
          return DBStatus.OPEN_MIGRATE;
        }
      case UPGRADE:
        return DBStatus.OPEN_MIGRATE;
      default:
        return DBStatus.OPEN;
    }
  }

  /**
   * Upgrade and post-fixups run against the target database, and all other modes against the
   * source.
   */
  protected CommonDatabase<CONFIG> getDatabase(final CONFIG uc) {
    return !depMode.isUpgradeOrPostFixups() ? CommonDatabase.useSource(uc, logger) : CommonDatabase.useTarget(uc, logger);
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.of(sb.toString());
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(enSb.toString());
  }

  @Override
  public String validationSummary() {
    return lang.txt("PAOIR_M2", depMode.userDeployMode());
  }

  @Override
  public boolean skipForPreCheck() {
    return true;
  }

}
