/*
 * Flags Oracle Text preferences whose INDEX_STEMS, COMPOSITE or STEMMER attribute is set to AUTO,
 * at either the index level or the sub-lexer level. checkCode passes any container that lacks the
 * CONTEXT component. Otherwise it queries both ctxsys value tables and returns FAILURE if any AUTO
 * row exists, and SUCCESS if none does. Error code 942 yields SUCCESS, and other SQL errors
 * propagate.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.List;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Check for unsupported preferences for the Text component
 */
@CheckInfo(contact = "CHECKOWNER2", fixable = false, lastModified = "04/10/24")
public class basic_lexer_stemmer_auto_pref extends UpgradeCheck {

  /**
   * Has the same settings as the language check: no version window, introduced in release 23,
   * runnable in PDBs, and recommendation severity only.
   */
  public basic_lexer_stemmer_auto_pref(ChecksEngine engine) {
    super(engine);
    PDBCompatible = true;
    fixable = false;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    introducedInRelease = Version.V23;
    stage = Stage.PRECHECKS;
    severity = Severity.RECOMMEND;
  }

  @Override
  public Action checkCode(final String oh, final String conName)
    throws SQLException {

    if (!engine.hasComponent(conName, Component.CompId.CONTEXT))
      return Action.newJavaResult("SUCCESS");

    try {
      String query =
        "select * from\n" +
        "(\n" +
        "    select IXV_VALUE as LANG from ctxsys.CTX_INDEX_VALUES where \n" +
        "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='INDEX_STEMS') or \n" +
        "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='COMPOSITE') or\n" +
        "      (IXV_OBJECT='BASIC_WORDLIST' and IXV_ATTRIBUTE='STEMMER')\n" +
        "    union\n" +
        "    select ISV_VALUE as LANG from ctxsys.CTX_INDEX_SUB_LEXER_VALUES where \n" +
        "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='INDEX_STEMS') or \n" +
        "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='COMPOSITE') or \n" +
        "      (ISV_OBJECT='BASIC_WORDLIST' and ISV_ATTRIBUTE='STEMMER')\n" +
        ") where LANG = 'AUTO';\n";

        // UNION removes duplicate values before the outer filter, so at most one AUTO row can come
        // back. Only whether the list is empty matters.
        List<String> langs = sql.quickSQL(
          conName,
          "select * from\n" +
          "(\n" +
          "    select IXV_VALUE as LANG from ctxsys.CTX_INDEX_VALUES where \n" +
          "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='INDEX_STEMS') or \n" +
          "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='COMPOSITE') or\n" +
          "      (IXV_OBJECT='BASIC_WORDLIST' and IXV_ATTRIBUTE='STEMMER')\n" +
          "    union\n" +
          "    select ISV_VALUE as LANG from ctxsys.CTX_INDEX_SUB_LEXER_VALUES where \n" +
          "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='INDEX_STEMS') or \n" +
          "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='COMPOSITE') or \n" +
          "      (ISV_OBJECT='BASIC_WORDLIST' and ISV_ATTRIBUTE='STEMMER')\n" +
          ") where LANG = 'AUTO';\n");

        if (langs.size() == 0) {
          return Action.newJavaResult("SUCCESS");
        } else {
          return Action.newJavaResult("FAILURE");
        }
    } catch (SQLException sqlE) {
      // Error code 942 counts as a pass; any other SQLException is rethrown.
      if (sqlE.getErrorCode() == 942)
        return Action.newJavaResult("SUCCESS");
      else
        throw sqlE;
    }
  }
}
