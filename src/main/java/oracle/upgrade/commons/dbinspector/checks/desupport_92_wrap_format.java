/*
 * Builds a PL/SQL precheck that counts dictionary objects with a particular flag bit set, skipping
 * a fixed list of names when owner# is 0. It prints FAILURE if any such object exists and SUCCESS
 * otherwise.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * <PRE>
 *
 * RDBMS Identifier: DESUPPORT_92_WRAP_FORMAT
 *
 *</PRE>
 */
@CheckInfo(
          contact     = "OWNER_D",
          fixable     = false,
          lastModified= "02/08/23")
public class desupport_92_wrap_format
extends UpgradeCheck
{

    /**
     * Constructor.
     * @param engine
     */
    public desupport_92_wrap_format(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V122;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V21;
        this.stage    = Stage.PRECHECKS;
        this.severity = Severity.WARNING;
    }

    @SuppressWarnings("nls")
    @Override
    public Action checkCode(String oh, String conName)
    {
      // The query is itself a single-quoted SQL string literal, so its inner quotes are doubled,
      // and it is spliced into EXECUTE IMMEDIATE below. An object is skipped only when owner# is 0
      // and its name is in the list. Because rownum <= 1 stops after the first match, the count is
      // always 0 or 1.
      String query =
              "'select count(*) \n" +
              "  from sys.obj$ o \n" +
              "  where bitand(o.flags, 8388608) = 8388608 and rownum <= 1 \n" +
              "  and (o.owner# != 0 or o.name not in \n" +
              "(''AQ$_JMS_ARRAY_ERROR_INFO'',''AQ$_JMS_ARRAY_ERRORS'',''AQ$_JMS_ARRAY_MSGID_INFO'', \n"  +
              "''AQ$_JMS_ARRAY_MSGIDS'',''AQ$_JMS_BYTES_MESSAGE'',''AQ$_JMS_BYTES_MESSAGES'',''AQ$_JMS_EXCEPTION'', \n" +
              "''AQ$_JMS_HEADER'',''AQ$_JMS_MAP_MESSAGE'',''AQ$_JMS_MAP_MESSAGES'',''AQ$_JMS_MESSAGE'', \n" +
              "''AQ$_JMS_MESSAGE_PROPERTIES'',''AQ$_JMS_MESSAGE_PROPERTY'',''AQ$_JMS_MESSAGES'', \n" +
              "''AQ$_JMS_NAMEARRAY'',''AQ$_JMS_OBJECT_MESSAGE'',''AQ$_JMS_OBJECT_MESSAGES'', \n" +
              "''AQ$_JMS_STREAM_MESSAGE'',''AQ$_JMS_STREAM_MESSAGES'',''AQ$_JMS_TEXT_MESSAGE'',\n"+
              "''AQ$_JMS_TEXT_MESSAGES'',''AQ$_JMS_USERPROPARRAY'',''AQ$_JMS_USERPROPERTY'',''AQ$_JMS_VALUE''))'";

      // An error in the dynamic query is not caught in this block, so it propagates out instead of
      // printing either status.
      String checkCode = engine.assemble(
       "DECLARE",
       "   total NUMBER;",
       "    ",
       "BEGIN",
       "    execute immediate " + query + " into total;",
       "    ",
       "    IF (total > 0) THEN",
       "         DBMS_OUTPUT.PUT_LINE('FAILURE');",
       "    ELSE ",
       "         DBMS_OUTPUT.PUT_LINE('SUCCESS'); ",
       "    END IF;",
       "END;",
       "/"
      );

      return Action.newPlSqlAction(checkCode);
    }

}
