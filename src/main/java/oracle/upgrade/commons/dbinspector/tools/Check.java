package oracle.upgrade.commons.dbinspector.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.commonx.utils.schema.CommonDatabase;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.ResultGear;

/**
 * A pre- or post-upgrade check of one database: its rule, the code that looks for the broken rule
 * in a container and, when fixable, the code that fixes it.
 */
public abstract class Check<CONFIG extends CommonConfig,
                            STAGE extends Enum<STAGE> & StageMethods,
                            CONTEXT extends Enum<CONTEXT>,
                            JOB extends CommonJob<STAGE, CONTEXT, JOB>> {

  public UpgLogger getLogger() {
    return this.logger;
  }

  protected boolean PDBCompatible;
  protected boolean fixable;
  /** Versions of the source the check applies to, from minIncVersion up to maxExcVersion; null for no bound. */
  protected Version minIncVersion;
  protected Version maxExcVersion;

  protected Version introducedInRelease = Constants.NONE;
  protected Version removedInRelease = Constants.NONE;
  protected STAGE stage;
  protected Severity severity;
  private String[] messageData;
  private final String checkName;
  protected static final String CHK_SUCCESS = "SUCCESS"; //WARNING be exact with OUT from checks
  protected static final String CHK_FAILURE = "FAILURE";
  protected boolean serialFixUp = false;
  protected byte weight = Byte.MIN_VALUE; //represents the value NOT_SET for this kind of attribute
  protected boolean isValidationCheck = false;
  protected RootOrder rootOrder = RootOrder.NONE;
  /** A fixup that succeeded before is not run again. */
  protected boolean skipFixupIfPreviouslySuccessful = false;
  /** The fixup runs even when the check passes. */
  protected boolean alwaysRunFixup = false;
  /** Turns the usual number of parallel fixup threads into the number this fixup may use. */
  protected Function<Integer, Integer> parallelFactor = Function.identity();
  protected String DELIMITER_CHAR = "#";
  /**
   * Stays -1 unless a subclass calls setTimeOut. It is passed to quickSQL unchanged, for both the
   * check and the fixup.
   */
  private long CHECK_TIME_OUT = -1;
  /**
   * Keys are looked up in this bundle first, then in checks_text2.
   */
  private static final ResourceBundle checks_text = ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages");
  private static final ResourceBundle checks_text2 = ResourceBundle.getBundle("resources.common.templates.checks_messages");
  protected final ExecuteSql sql;
  /** The database the statements of sql run against. */
  protected final CommonDatabase<?> db;
  protected final UpgLogger logger;
  protected final Language lang = Language.getInstance();
  /**
   * Marks a message template whose whole text is replaced by a table field of the check output.
   */
  private static final Pattern tablePattern = Pattern.compile(".*<Tableout.*");
  protected final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine;
  protected final CONFIG config;
  protected final JOB job;

  /**
   * Check constructor
   *
   * @param engine the checks engine
   */
  public Check(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    this.engine = engine;
    this.job = engine.getJob();
    // The bundle keys CHECK.<name>.RULE, .ACTION, .BROKEN_RULE and .FIXUP_STAGE are built from
    // this class name, so renaming the class means renaming them.
    this.checkName = Utilities.getClassName(getClass());
    this.logger = engine.getAutoUpgLogger();
    this.config = engine.getConfig();

    // The pre stages read the source database, the others the target; the clones of an
    // unplugRelocate are in the target CDB before the upgrade too.
    if (engine.getStage().isPre() && !config.getCommonWorkOption().isUnplugRelocate()) {
      this.sql = ExecuteSql.execFromSource(this.logger, this.config);
    }
    else {
      this.sql = ExecuteSql.execFromTarget(this.logger, this.config);
    }
    // Follows the same source or target choice as sql above.
    this.db = CommonDatabase.useCustomDB(this.sql, this.logger);
  }

  /**
   * Custom code for each derived check that will be used in
   * conjunction with a ChecksEngine. This code looks for the condition
   * to be present in the dataDictionary
   *
   * @param oh the ORACLE_HOME
   * @param conName the con_name
   * @return an Action (code) to be sent to the database for execution
   * @throws java.lang.Exception
   */
  public abstract Action checkCode(String oh, String conName) throws Exception;

  /**
   * Custom code for each derived check that will be used in
   * conjunction with a ChecksEngine. This code fixes the offending object
   * found by its associated 'checkCode method
   *
   * @param oh the ORACLE_HOME
   * @param conName the con_name
   * @return an Action (code) to be sent to the database for execution,
   * null unless the class overrides this method
   * @throws java.lang.Exception
   */
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    // A fixable check must override this. In runFix a null action throws NullPointerException,
    // which ends as a runtime error.
    return null;
  }

  /**
   * Whether the check applies to the current run, from its run scope.
   *
   * @return true when the check runs
   */
  public abstract boolean filterByScope();

  /**
   * final method that runs the fixup and packages its result
   * @param oh
   * @param conName
   * @return result and runtime error
   */
  final FixupResult runFix(String oh, String conName) {
    String errorMessage = "";
    boolean runtimeError = false;

    try {
        // run is true only here; presentInDb passes false to get the action without running it.
        Action fixUpAction = fixUpCode(oh, conName, true);
        // For a JAVA action the work happens inside getCode, and its returned text is ignored.
        if (fixUpAction.getType() == Action.Type.JAVA) {
          //execute java
          fixUpAction.getCode();
        } else {
          String outHeader = "# " + checkName;
          List<String> out = this.sql.quickSQL(conName, fixUpAction.getCode(), CHECK_TIME_OUT);

          // Puts the check name at the head of the logged output; the list from quickSQL has to
          // accept an insert.
          out.add(0, outHeader);
          this.logger.info(String.join(System.lineSeparator(), out));
                
        }
     
    } catch (InterruptedException ie) {
      errorMessage += Utilities.formatTrace(ie);
      runtimeError = true;
      // Restores the interrupt flag so the thread's owner still sees the interrupt after it is
      // reported as an error.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      errorMessage += Utilities.formatTrace(e);
      runtimeError = true;
    }
    // errorMessage is empty, not null, when the fixup ran without error.
    return new FixupResult(checkName, conName, errorMessage, runtimeError);
  }

  /**
   * This is a final method that runs the "checkCode" in the target database
   * along the method "fixUpCode". This structure is essential to leverage the
   * behavior of CheckResult's implementation
   *
   * @param oh
   * @param conName
   * @return
   */
  public final ResultGear<STAGE> presentInDb(String oh, String conName) {
    Action checkAction = null;
    Action fixUpAction = null;
    HashMap<String, String> data = new HashMap<>();

    Result action = new Result();
    Result rule = new Result();
    Result brokenRule = new Result();
    String errorMessage = null;
    boolean executionError = false;
    boolean success = false;
    String NORESULT = "NOTHING";
    // Reset so message fields from an earlier call, in another container, do not leak into this
    // result.
    this.messageData = null;

    try {
      checkAction = checkCode(oh, conName);

      String checkResult;
      if (checkAction.getType() == Action.Type.JAVA) {
        //execute java
        checkResult = checkAction.getCode();
      } else {
        List<String> tmp = this.sql.quickSQL(conName, checkAction.getCode(), CHECK_TIME_OUT);
        // Only the first output line counts. No rows becomes NOTHING, which is reported as an
        // execution error.
        checkResult = tmp.isEmpty() ? NORESULT : tmp.get(0);
      }

      if (checkResult.equals(NORESULT)) {
        throw new Exception(checkName + " failed running on " + conName);
      }

      // Exact match: "SUCCESS" with surrounding spaces is treated as a failure carrying message
      // data.
      success = checkResult.equals(CHK_SUCCESS);

      if (!success) {
        // Output other than SUCCESS or FAILURE is split on '#' into {1}, {2}, and so on. For
        // example, "DB1#42" fills {1}=DB1 and {2}=42.
        if (!checkResult.equals(CHK_FAILURE)) {
          setMessageData(checkResult); // defines the replacing messages content
        }
        final String RULE = "CHECK." + checkName + ".RULE";
        final String BROKEN_RULE = "CHECK." + checkName + ".BROKEN_RULE";
        final String ACTION = "CHECK." + checkName + ".ACTION";

        String rawRule = getStringFromKey(RULE);
        String rawAction = getStringFromKey(ACTION);
        String rawBrokenRule = getStringFromKey(BROKEN_RULE);

        data.put("RULE", rawRule);
        data.put("BROKEN_RULE", rawBrokenRule);
        data.put("ACTION", rawAction);

        // Called only to record the fixup action in the result; run=false.
        fixUpAction = fixUpCode(oh, conName, false);
        // A key missing from both bundles throws MissingResourceException. The catch below turns
        // it into an execution error.
        action = packageResult(rawAction);
        rule = packageResult(rawRule);
        brokenRule = packageResult(rawBrokenRule);
      }
    } catch (Exception e) {
      this.logger.warn("Error executing check " + checkName + "[" + conName + "]");
      this.logger.debug("Error executing check " + checkName + "[" + conName + "]");
      errorMessage = Utilities.formatTrace(e);
      executionError = true;
    }

    // The list is empty when the check passed or returned plain FAILURE.
    List<String> tmp = messageData != null ? Arrays.asList(messageData) : new ArrayList<String>();

    return new ResultGear<>(success, conName, errorMessage, executionError,
        new CheckResult<>(this, checkAction, fixUpAction, data,
            action, rule, brokenRule, tmp),
        checkName);
  }

  /**
   * @return the stage at which the fixup runs: the bundle's FIXUP_STAGE for the check, else
   * VALIDATION for a validation check, else PRE or POST after the check's stage
   */
  public FixupStage getFixupStage() {
    try {
      // The key uses the upper-case check name. A missing key, or a value that is no FixupStage
      // name, falls to the defaults below.
      return FixupStage.valueOf(getStringFromKey("CHECK." + checkName.toUpperCase() + ".FIXUP_STAGE").trim());
    } catch(Exception ee) {
      if (isValidationCheck) {
        return FixupStage.VALIDATION;
      }
      return getStage().isPre() ? FixupStage.PRE : FixupStage.POST;
    }
  }

  private Result packageResult(String input) {

    // Text without "TT[" is returned as plain text, with no table.
    if (!input.contains("TT[")) {
      return new Result(input);
    }

    List<List<String>> table = new ArrayList<>();
    // Text before the first "TT[" is the caption; the rest is the table. Every "TT", "[" and "]"
    // is removed from it, including any inside cells. Rows are split on "\n" and cells on '|'. For
    // example, "Objs:TT[A|1\nB|2]" gives "Objs:" and [[A,1],[B,2]].
    int tPoint = input.indexOf("TT[");
    String text = input.substring(0, tPoint);
    String plainTable = input.substring(tPoint, input.length());
    plainTable = plainTable.replace("TT", "").replace("[", "").replace("]", "");
    List<String> rows = Arrays.asList(plainTable.split("\n"));
    for (String row : rows) {
      List<String> itemsInRow = new ArrayList<>();
      itemsInRow.addAll(Arrays.asList(row.split("\\|")));
      table.add(itemsInRow);
    }
    return new Result(text, table);
  }

  private void setMessageData(String messageData) {
    // split drops trailing empty fields; for example, "a##" gives only [a].
    this.messageData = messageData.split(DELIMITER_CHAR);
  }

  public JOB getJob() {
    return job;
  }

  /**
   * Keeps a value in the context of the job, for later checks and fixups.
   */
  protected void addJobContext(CONTEXT key, Object value) {
    job.addJobContext(key, value);
  }

  protected void addJobContext(String key, Object value) {
    job.addJobContext(key, value);
  }

  protected <T> Optional<T> getJobContext(String key) {
    return job.getJobContext(key);
  }

  public String getCheckName() {
    return this.checkName;
  }

  private String getStringFromKey(String key) {
    String txt;
    if (checks_text.containsKey(key)) {
      txt = checks_text.getString(key);
    } else {
      // A key in neither bundle throws MissingResourceException here.
      txt = checks_text2.getString(key);
    }
    if (this.messageData != null) {
      int idx = 0;
      int sIdx = 1;
      while (idx < this.messageData.length) {
        Matcher matcher = tablePattern.matcher(txt);
        // Field idx fills {idx+1}. A table field replaces the whole text when the template holds
        // "<Tableout"; later fields then apply to that new text.
        if (matcher.find() && this.messageData[idx].startsWith("TT[")) {
          txt = this.messageData[idx];
        } else {
          txt = txt.replace("{" + sIdx + "}", this.messageData[idx]);
        }
        idx++;
        sIdx++;
      }
    }
    return txt;
  }

  public boolean isPDBCompatible() {
    return PDBCompatible;
  }

  public boolean isFixable() {
    return fixable;
  }

  public Version getMinIncVersion() {
    return minIncVersion;
  }

  public Version getMaxExcVersion() {
    return maxExcVersion;
  }

  public Version getIntroducedInRelease() {
    return introducedInRelease;
  }

  public Version getRemovedInRelease() {
    return removedInRelease;
  }

  /**
   * @return the stage
   */
  public STAGE getStage() {
    return stage;
  }

  /**
   * @return the severity
   */
  public Severity getSeverity() {
    return severity;
  }

  protected final void setTimeOut(long CHECK_TIME_OUT) {
    this.CHECK_TIME_OUT = CHECK_TIME_OUT;
  }

  public boolean isSerialFixUp() {
    return serialFixUp;
  }

  byte getWeight() {
    return weight;
  }

  public RootOrder getRootOrder() {
    return rootOrder;
  }

  public boolean isAlwaysRunFixup() {
    return alwaysRunFixup;
  }

  /**
   * @return how this fixup shares its container: only one at a time
   */
  public ExecutionMode getMutexMode() {
    // Every check is exclusive unless a subclass overrides this.
    return ExecutionMode.EXCLUSIVE;
  }
}
