/*
 * Builds a PL/SQL block that first counts open encryption wallets for the current container. Only
 * when that count is zero does it look for encrypted-tablespace storage, first of SYS or SYSTEM
 * AUD$ and FGA_LOG$ and then of AUDSYS.AUD$UNIFIED. The block prints PRESENT on the first hit and
 * SUCCESS when nothing is found or a wallet is open. It prints NOT_PRESENT on NO_DATA_FOUND.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Make sure that audit and fga tables are not stored in encrypted tablespaces.
 * When the wallet is also opened DO NOT check for encrypted tablespace
 */
@CheckInfo(contact = "bjones", fixable = false,
    lastModified = "07/24/17")
public class audtab_enc_ts extends UpgradeCheck {

  /**
   * Runs per container, in prechecks, with no version bounds, and reports a hit as a warning.
   */
  public audtab_enc_ts(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = Stage.PRECHECKS;
    severity = Severity.WARNING;
  }

  @Override
  public Action checkCode(String oh, String conName) throws SQLException {

    // SUBSTR(version,1,4) keeps the release prefix, so 11.2.0.4.0 gives 11.2 and takes the branch
    // without wallet_order, while 19.0.0.0.0 gives 19.0 and filters on wallet_order and the
    // current con_id. Every other SELECT INTO is a count and always returns a row, so only a
    // missing CATPROC row raises NO_DATA_FOUND. A hit in AUD$ or FGA_LOG$ returns before
    // AUD$UNIFIED is examined. For a partitioned AUD$UNIFIED, its partitions are matched through
    // their base object; otherwise the table itself is matched.
    String checkCode = engine.assemble(
      "declare",
      "  aud_ts_encrypted NUMBER := 0;", // Check for AUD$/FGA_LOG$
      "  uniaud_ts_encrypted NUMBER := 0;", // Additional check for just Unified Auditing
      "  wallet_open_status NUMBER := 0;",
      "  uniaud_is_part NUMBER := 0;",
      "  db_version     VARCHAR2(5);",
      "BEGIN",
      "  -- Get the current db version",
      "  SELECT SUBSTR(version,1,4) INTO db_version FROM sys.registry$",
      "  WHERE cid = 'CATPROC';",
      "",
      "  IF db_version IN ('11.2') THEN",
      "    -- Bug 23539027:Do not reference WALLET_TYPE column of SYS.V$ENCRYPTION_WALLET",
      "    -- view as it does not exist in 11.2* DB versions",
      "    -- Check if Oracle Encryption Wallet is Open",
      "    EXECUTE IMMEDIATE 'SELECT count(1) FROM sys.v$encryption_wallet ",
      "      WHERE status=''OPEN''' INTO wallet_open_status; ",
      "  ELSE",
      "    -- Bug 30178250: Use WALLET_ORDER instead of WALLET_TYPE and remove UNKNOWN",
      "    EXECUTE IMMEDIATE 'SELECT count(1) FROM sys.v$encryption_wallet ",
      "      WHERE wallet_order IN (''PRIMARY'', ''SINGLE'') AND ",
      "      con_id = sys_context(''userenv'', ''con_id'') AND status=''OPEN''' ",
      "      INTO wallet_open_status; ",
      "  END IF;",
      "",
      "  IF (wallet_open_status = 0) THEN -- Wallet Not Open",
      "",
      "    -- Check if AUD$/FGA_LOG$ is stored into an Encrypted Tablespace",
      "    SELECT count(*) INTO aud_ts_encrypted FROM sys.ts$ t1, sys.tab$ t2",
      "    WHERE (t1.ts# = t2.ts#)",
      "    AND (bitand(t1.flags, 16384)=16384) -- encrypted tablespace bit check",
      "    AND t2.obj# IN (SELECT o.obj# FROM sys.obj$ o WHERE",
      "                    o.name IN ('AUD$', 'FGA_LOG$') AND (o.type# = 2)",
      "                    AND o.owner# IN (SELECT u.user# FROM sys.user$ u",
      "                    WHERE u.name IN ('SYS', 'SYSTEM') AND (u.type# = 1)));",
      "",
      "    IF (aud_ts_encrypted > 0) THEN",
      "      DBMS_OUTPUT.PUT_LINE('PRESENT');",
      "      return;",
      "    END IF;",
      "",
      "    -- Check if AUDSYS.AUD$UNIFIED is stored into an Encrypted Tablespace",
      "    -- Before that, first check if AUDSYS.AUD$UNIFIED is Partitioned",
      "    SELECT count(*) INTO uniaud_is_part FROM",
      "    sys.partobj$ p, sys.obj$ o, sys.user$ u WHERE",
      "    (p.obj# = o.obj#) AND (o.type# = 2) AND (o.name = 'AUD$UNIFIED') AND",
      "    (o.owner# = u.user#) AND (u.name = 'AUDSYS') AND (u.type# = 1);",
      "",
      "    IF (uniaud_is_part > 0) THEN  -- AUDSYS.AUD$UNIFIED is Partitioned",
      "      SELECT count(*) INTO uniaud_ts_encrypted FROM",
      "      sys.ts$ t1, sys.tabpart$ t2, sys.obj$ o, sys.user$ u",
      "      WHERE (t1.ts# = t2.ts#) AND (bitand(t1.flags, 16384)=16384) AND",
      "      (t2.bo# = o.obj#) AND (o.type# = 2) AND (o.name = 'AUD$UNIFIED') AND",
      "      (o.owner# = u.user#) AND (u.name='AUDSYS') AND (u.type# = 1);",
      "    ELSE",
      "      SELECT count(*) INTO uniaud_ts_encrypted FROM",
      "      sys.ts$ t1, sys.tab$ t2, sys.obj$ o, sys.user$ u",
      "      WHERE (t1.ts# = t2.ts#) AND (bitand(t1.flags, 16384)=16384) AND",
      "      (t2.obj# = o.obj#) AND (o.type# = 2) AND (o.name = 'AUD$UNIFIED')",
      "      AND (o.owner# = u.user#) AND (u.name = 'AUDSYS') AND (u.type# = 1);",
      "    END IF;",
      "",
      "    IF (uniaud_ts_encrypted > 0) THEN",
      "      DBMS_OUTPUT.PUT_LINE('PRESENT');",
      "      return;",
      "    END IF;",
      "  END IF;",
      "  DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "EXCEPTION",
      "  WHEN NO_DATA_FOUND THEN DBMS_OUTPUT.PUT_LINE('NOT_PRESENT');",
      "END;",
      "/"
    );

    return Action.newPlSqlAction(checkCode);
  }
}
