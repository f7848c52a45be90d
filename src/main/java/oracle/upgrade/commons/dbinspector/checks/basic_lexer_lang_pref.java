/*
 * Reports which stemming or compound-word languages Oracle Text index preferences use, apart from
 * a set that is filtered out. checkCode first passes any container that lacks the CONTEXT
 * component. It then runs one query over both index-level and sub-lexer preference values, folding
 * the _NEW and DERIVATIONAL variants into their base language. The result text is either SUCCESS
 * or a comma-separated list of the remaining languages. Error code 942 from the query is treated
 * as a pass, and any other SQL error propagates to the engine.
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
public class basic_lexer_lang_pref extends UpgradeCheck {

  /**
   * There is no minimum or maximum source version, but the check is introduced with release 23. It
   * can run in PDBs and is only a recommendation, not a blocking error.
   */
  public basic_lexer_lang_pref(ChecksEngine engine) {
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

    // Without the CONTEXT component the ctxsys tables are never queried.
    if (!engine.hasComponent(conName, Component.CompId.CONTEXT))
      return Action.newJavaResult("SUCCESS");

    try {
      String query =
        "select distinct LANG from\n" +
        "(\n" +
        "  select\n" +
        "  case LANG\n" +
        "    when 'DERIVATIONAL' then 'ENGLISH'\n" +
        "    when 'DERIVATIONAL_NEW' then 'ENGLISH'\n" +
        "    when 'DUTCH_NEW' then 'DUTCH'\n" +
        "    when 'ENGLISH_NEW' then 'ENGLISH'\n" +
        "    when 'FRENCH_NEW' then 'FRENCH'\n" +
        "    when 'GERMAN_NEW' then 'GERMAN'\n" +
        "    when 'ITALIAN_NEW' then 'ITALIAN'\n" +
        "    when 'SPANISH_NEW' then 'SPANISH'\n" +
        "    else LANG\n" +
        "  end as LANG\n" +
        "  from\n" +
        "  (\n" +
        "    select IXV_VALUE as LANG from ctxsys.CTX_INDEX_VALUES where \n" +
        "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='INDEX_STEMS') or \n" +
        "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='COMPOSITE') or\n" +
        "      (IXV_OBJECT='BASIC_WORDLIST' and IXV_ATTRIBUTE='STEMMER')\n" +
        "    union\n" +
        "    select ISV_VALUE as LANG from ctxsys.CTX_INDEX_SUB_LEXER_VALUES where \n" +
        "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='INDEX_STEMS') or \n" +
        "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='COMPOSITE') or \n" +
        "      (ISV_OBJECT='BASIC_WORDLIST' and ISV_ATTRIBUTE='STEMMER')\n" +
        "  )\n" +
        ") where LANG not in ('ENGLISH', 'AUTO', 'NONE', 'NULL', 'DEFAULT');\n";

        // The CASE maps legacy names onto base languages before DISTINCT. ENGLISH_NEW and
        // DERIVATIONAL therefore both become ENGLISH and are then dropped by the NOT IN filter.
        // For example, rows GERMAN_NEW and GERMAN yield a single GERMAN. The result holds one
        // entry per distinct remaining language.
        List<String> langs = sql.quickSQL(
          conName,
          "select distinct LANG from\n" +
          "(\n" +
          "  select\n" +
          "  case LANG\n" +
          "    when 'DERIVATIONAL' then 'ENGLISH'\n" +
          "    when 'DERIVATIONAL_NEW' then 'ENGLISH'\n" +
          "    when 'DUTCH_NEW' then 'DUTCH'\n" +
          "    when 'ENGLISH_NEW' then 'ENGLISH'\n" +
          "    when 'FRENCH_NEW' then 'FRENCH'\n" +
          "    when 'GERMAN_NEW' then 'GERMAN'\n" +
          "    when 'ITALIAN_NEW' then 'ITALIAN'\n" +
          "    when 'SPANISH_NEW' then 'SPANISH'\n" +
          "    else LANG\n" +
          "  end as LANG\n" +
          "  from\n" +
          "  (\n" +
          "    select IXV_VALUE as LANG from ctxsys.CTX_INDEX_VALUES where \n" +
          "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='INDEX_STEMS') or \n" +
          "      (IXV_OBJECT='BASIC_LEXER' and IXV_ATTRIBUTE='COMPOSITE') or\n" +
          "      (IXV_OBJECT='BASIC_WORDLIST' and IXV_ATTRIBUTE='STEMMER')\n" +
          "    union\n" +
          "    select ISV_VALUE as LANG from ctxsys.CTX_INDEX_SUB_LEXER_VALUES where \n" +
          "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='INDEX_STEMS') or \n" +
          "      (ISV_OBJECT='BASIC_LEXER' and ISV_ATTRIBUTE='COMPOSITE') or \n" +
          "      (ISV_OBJECT='BASIC_WORDLIST' and ISV_ATTRIBUTE='STEMMER')\n" +
          "  )\n" +
          ") where LANG not in ('ENGLISH', 'AUTO', 'NONE', 'NULL', 'DEFAULT');\n");

        // The list is empty when no preference rows exist or when every value was filtered out.
        if (langs.size() == 0) {
          return Action.newJavaResult("SUCCESS");
        } else {
          // Joins the languages with commas and no trailing separator, so [DUTCH, GERMAN] gives
          // "DUTCH,GERMAN". This list, rather than FAILURE, is the result text of a failing check.
          StringBuffer output = new StringBuffer();
          for (int i = 0; i < langs.size(); i++) {
            output.append(langs.get(i));
            if (i != langs.size()-1)
              output.append(",");
          }
          return Action.newJavaResult(output.toString());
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
