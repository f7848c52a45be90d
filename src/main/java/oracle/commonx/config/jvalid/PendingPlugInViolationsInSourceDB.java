/*
 * Queries pending ERROR-type plug-in violations for the configured PDBs and fails when any exist.
 * The PDB list is split into batches of size ten, and each batch becomes an IN list of quoted
 * upper-case names. One SQL script per batch runs in CDB$ROOT, against the source or the target
 * database depending on depMode. Rows of the form name:_:message are collected across all batches,
 * then formatted into name|message lines in the failure text.
 */
package oracle.commonx.config.jvalid;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.errors.ConfigurationError;

/**
 * Validate PDB plug in violations in SourceDB
 */
public class PendingPlugInViolationsInSourceDB<CONFIG extends CommonConfig> implements Validable<CONFIG> {
  private final Language lang = Language.getInstance();
  private final StringBuilder sb = new StringBuilder();
  private final StringBuilder sbEn = new StringBuilder();
  private final UpgLogger logger;
  /**
   * When true, appliesTo declines the check.
   */
  private final boolean follower;

  private PendingPlugInViolationsInSourceDB(UpgLogger logger, boolean follower) {
    this.logger = logger;
    this.follower = follower;
  }

  public static <CONFIG extends CommonConfig> PendingPlugInViolationsInSourceDB<CONFIG> newInstance(final UpgLogger logger, boolean follower) {
    return new PendingPlugInViolationsInSourceDB<>(logger, follower);
  }

  @Override
  public boolean appliesTo(final CONFIG config, final DeployMode depMode) {
    if (!config.isCdb()) {
      return false;
    }
    if (depMode == DeployMode.POSTFIXUPS) {
      return false;
    }
    if (follower) {
      return false;
    }
    if (config.getCommonWorkOption().isPdbUpgrade()) {
      return false;
    }
    return !config.getCommonWorkOption().isUnplugRelocate() && !config.getCommonWorkOption().isStandbyDeploy();
  }

  @Override
  public boolean isValidSetup(final CONFIG config, DeployMode depMode) {
    // With no PDBs there is nothing to query, so the check passes.
    if (config.getPdbList().isEmpty()) {
      return true;
    }
    // Each batch produced for size 10 gets its own query and its own IN list, and the logged
    // counts show how many queries run.
    List<List<Container>> batches = Utilities.batches(config.getPdbList(), 10).collect(Collectors.toList());
    logger.info("tBatches " + batches.size());
    logger.info("tPDBS " + config.getPdbList().size());
    List<String> rows = new ArrayList<>();
    int cBatch = 0;
    for (List<Container> batch : batches) {
      cBatch++;
      String incList = batch.stream().map(this::enclose).collect(Collectors.joining(","));
      logger.info(lang.entxt("PPIV_M6", cBatch, incList));
      // The set commands raise the LONG and line limits to 32000 so long messages come back whole.
      // NVL replaces a null name or message with N/A, and ':_:' separates the two for the split
      // below.
      final String query = String.join(Constants.NEW_LINE,
        "set longchunksize 32000",
        " set long 32000",
        " set linesize 32000",
        "SELECT NVL(A.NAME,'N/A')||':_:'|| to_clob(NVL(A.MESSAGE,'N/A')) " +
          "FROM SYS.PDB_PLUG_IN_VIOLATIONS A " +
          "JOIN V$PDBS B ON (A.NAME=B.NAME) " +
          "WHERE STATUS = 'PENDING' AND TYPE = 'ERROR' AND UPPER(A.NAME) IN (" + incList + ");");
      logger.info(lang.entxt("PPIV_M1", config.getSid()));
      // The database is chosen as in the PDB check: upgrade and post-fixups use the target, other
      // modes the source.
      final ExecuteSql sql = !depMode.isUpgradeOrPostFixups() ? ExecuteSql.execFromSource(logger, config) : ExecuteSql.execFromTarget(logger, config);
      try {
        rows.addAll(sql.quickSQL("CDB$ROOT", query, false));
      } catch (final SQLException e) {
        logger.error(e.getMessage(), e);
        // An SQL failure aborts with ConfigurationError instead of returning false, so rows
        // gathered from earlier batches are dropped.
        throw new ConfigurationError(e.getMessage());
      }
    }
    if (rows.size() == 0) {
      logger.info(lang.entxt("PPIV_M3", config.getSid()));
      return true;
    } else {
      StringBuilder details = new StringBuilder();
      logger.info(lang.entxt("PPIV_M2", rows.size(), config.getSid()));
      for (String row : rows) {
        // parts[0] is the PDB name and parts[1] the message. For example, 'PDB1:_:some text'
        // yields the line 'PDB1|some text'.
        String[] parts = row.split(":_:");
        String conName = parts[0];
        String message = parts[1];
        details.append(conName).append("|").append(message).append(Constants.NEW_LINE);
      }
      // Drops the last character of the trailing separator before the block is appended with its
      // own separator.
      details.deleteCharAt(details.length() - 1);
      sbEn.append(lang.entxt("PPIV_M4", config.getSid())).append(Constants.NEW_LINE).append(details).append(Constants.NEW_LINE);
      sb.append(lang.txt("PPIV_M4", config.getSid())).append(Constants.NEW_LINE).append(details).append(Constants.NEW_LINE);
      return false;
    }

  }

  // Quotes the container name as an SQL literal, doubling embedded single quotes
  private String enclose(Container container) {
    return "'" + container.getName().toUpperCase(Locale.ENGLISH).replace("'", "''") + "'";
  }

  @Override
  public Optional<String> getBrokenRuleDetails() {
    return Optional.of(sb.toString());
  }

  @Override
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.of(sbEn.toString());
  }

  @Override
  public String validationSummary() {
    return lang.txt("PPIV_M5");
  }

}
