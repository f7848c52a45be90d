/*
 * Checks the open mode of the database instance itself, reusing the expected-mode, expected-state
 * and database-selection rules inherited from the PDB check. The open mode is queried by SID, and
 * the check passes if that mode is one of the expected modes. In ANALYZE mode a mismatch is only
 * reported; in other modes the database is reopened READ WRITE. Messages accumulate in the
 * inherited sb and enSb builders, which the detail getters return.
 */
package oracle.commonx.config.jvalid;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import oracle.commons.pojo.CommonConfig;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;

public class OpenDbInRightState<CONFIG extends CommonConfig> extends PDBsAreOpenInRightState<CONFIG> implements Validable<CONFIG> {

  private OpenDbInRightState(final UpgLogger logger, final DeployMode depMode) {
    super(logger, depMode);

  }

  public static <CONFIG extends CommonConfig> OpenDbInRightState<CONFIG> newInstance(final UpgLogger logger, final DeployMode depMode) {
    return new OpenDbInRightState<>(logger, depMode);
  }

  @Override
  public boolean appliesTo(final CONFIG config, final DeployMode depMode) {
    // Skipped for unplug-relocate, standby deploy and UPGRADE runs. Unlike the parent check, it
    // does not require a CDB.
    return !config.getCommonWorkOption().isUnplugRelocate() && !config.getCommonWorkOption().isStandbyDeploy() && depMode != DeployMode.UPGRADE;
  }

  @Override
  public boolean isValidSetup(final CONFIG config, final DeployMode depMode) {
    logger.info(lang.entxt("START"));
    final DBStatus expectedState = getExpectedState(config);
    final List<DBOpenMode> expectedOpenMode = expectedOpenMode();
    final CommonDatabase<CONFIG> db = getDatabase(config);
    try {
      // An empty result becomes an SQLException, so it takes the same failure path as a query
      // error.
      final DBOpenMode openMode = db.queryDbOpenMode(config.getSid()).orElseThrow(SQLException::new);
      if (expectedOpenMode.contains(openMode)) {
        return true;
      }
      // ANALYZE falls into the default branch of expectedOpenMode, so the three-mode list applies
      // there. Only modes outside READ_ONLY, READ_ONLY_WITH_APPLY and READ_WRITE reach this
      // report, and the database is left unchanged.
      if (depMode == DeployMode.ANALYZE) {
        logger.warnBoth("NCOIS_M2", config.getSid(), expectedOpenMode.toString(), expectedState);
        sb.append(lang.txt("NCOIS_M2", config.getSid(), expectedOpenMode.toString(), expectedState));
        enSb.append(lang.entxt("NCOIS_M2", config.getSid(), expectedOpenMode.toString(), expectedState));
        return false;
      }
      // The target mode is fixed to READ_WRITE. Because appliesTo excludes unplug-relocate and
      // UPGRADE, getExpectedState yields OPEN for the reopen.
      final DBOpenMode newOpenMode = DBOpenMode.READ_WRITE;
      logger.infoBoth("JS_25", config.getSid(), openMode, newOpenMode);
      StdUtil.println(lang.txt("JS_25", config.getSid(), openMode, newOpenMode));
      db.openDB(expectedState, newOpenMode);
    } catch (final SQLException e) {
      sb.append(lang.txt("NCOIS_M3", config.getSid()));
      enSb.append(lang.entxt("NCOIS_M3", config.getSid()));
      logger.error(e.getMessage(), e);
      return false;
    }
    logger.info(lang.entxt("END"));
    return true;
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
    return lang.txt("NCOIS_M1", depMode.userDeployMode());
  }

  /**
   * Overrides the interface default of false.
   */
  @Override
  public boolean stopProcessing() {
    return true;
  }

  @Override
  public boolean skipForPreCheck() {
    return true;
  }

}
