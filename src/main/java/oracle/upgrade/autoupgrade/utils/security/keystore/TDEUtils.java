/*
 * Static helpers that decide whether a database's TDE setup needs attention, record the source's
 * TDE state in a job, and drive SQL*Plus scripts that need keystore passwords. Both
 * tdePasswordsRequired overloads build a TDEPasswordInfoPopulator, pass its entries through
 * getViolationStream, and turn what remains into messages. The container overload can also save a
 * TdeContext in the job under the target PDB name, which getSourceTdeContext and sourceHasTde read
 * back later. executeSQL starts a logged-in process and hands it to executeSQLWithProcess, which
 * writes the whole script and its passwords to stdin, closes stdin, then reads every output line
 * before waiting for the process to exit.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.ContextMapper;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.io.CoreReader;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;

public class TDEUtils extends CommonTDEUtils
{
   
   private static final Language lang = Language.getInstance();

   /**
    * Private so the class is never instantiated; every member shown is static.
    */
   private TDEUtils()
   {

   }
   
   /**
    * Reads the saved source context and throws IllegalStateException when none is stored for
    * targetPdbName, so a context must already have been saved, as the container overload of
    * tdePasswordsRequired does when saveContext is true.
    */
   public static boolean sourceHasTde(CommonJob<?,?,?> job, String targetPdbName)
   {
      return getSourceTdeContextOrElse(job, targetPdbName).isTdeUsed();
   }
   
   public static boolean sourceHasNoTde(CommonJob<?,?,?> job, String targetPdbName)
   {      
      return !sourceHasTde(job, targetPdbName);
   }
   
   public static Optional<TdeContext> getSourceTdeContext(CommonJob<?,?,?> job, String targetPdbName)
   {
      // Key is the target PDB name plus the tde_details_source context entry, the same pair used
      // by saveToDB below.
      return job.getFromDB(targetPdbName, 
                           ContextMapper.getCommonContext(ContextMapper.CommonContext.tde_details_source));
   }
   
   public static TdeContext getSourceTdeContextOrElse(CommonJob<?,?,?> job, String targetPdbName)
   {
      return getSourceTdeContext(job, targetPdbName).orElseThrow(IllegalStateException::new);
   }

   /**
    * Returns one entry per SID display name whose password info needs action, valued "sid :
    * message", or null for FATAL_ERROR so the SID still appears without text; a later entry with
    * the same display name replaces an earlier one. With 8 cores the populator gets 8/2+1 = 5,
    * with 7 cores 3+1 = 4 (integer division).
    */
   public static Map<String, String> tdePasswordsRequired(CommonConfig config, UpgLogger logger)
   {
      // Half the number of cores plus one thread
      final TDEPasswordInfoPopulator populator = new TDEPasswordInfoPopulator(Collections.singletonList(config),
                                                                              null,
                                                                              KeyStore.getInstance(),
                                                                              logger,
                                                                              (Constants.CPU_CORES / 2) + 1);
      final Map<String,String> map = new HashMap<>();
      getViolationStream(populator.getPasswordInfo(),config,logger).forEach(pwInfo -> {
         final String msg = pwInfo.getActionRequired() == ActionRequired.FATAL_ERROR ? null :
               String.format("%s : %s", pwInfo.getOracleSidDisplay(), pwInfo.getActionRequired().getMessage());
         map.put(pwInfo.getOracleSidDisplay(), msg);
      });
   
      // An empty result comes back as the immutable shared empty map, so callers must not add to
      // it.
      return map.isEmpty() ? Collections.emptyMap() : map;
   }
   
   /**
    * Returns "sid#message" strings for entries needing action, an empty list meaning nothing to
    * fix. When the run is not in place and TDE key import is skipped, no keystore check runs at
    * all; with saveContext a no-TDE context is stored so later sourceHasTde calls return false
    * instead of throwing.
    */
   public static List<String> tdePasswordsRequired(CommonConfig config, Container container, CommonJob<?,?,?> job, UpgLogger logger, boolean saveContext)
   {
      final boolean notInPlaceUpgrade = !config.getCommonWorkOption().isInPlaceUpgrade();
      // This name is the key under which the source context is saved and later read back.
      final String targetPdbName = BootSettings.getOptions().targetPdbName(config, container, job);
      
      if (notInPlaceUpgrade && config.isSkipTdeKeyImport())
      {
         if (saveContext)
         {
            job.saveToDB(targetPdbName,
                         ContextMapper.getCommonContext(ContextMapper.CommonContext.tde_details_source), 
                         TdeContext.newInstanceWithoutTde(container));          
         }
         return Collections.emptyList();
      }

      // Only this config and container are checked, with a single thread.
      final TDEPasswordInfoPopulator populator = new TDEPasswordInfoPopulator(Collections.singletonList(config),
                                                                              Collections.singletonList(container),
                                                                              KeyStore.getInstance(),
                                                                              logger,
                                                                              1);
      final List<String> violations = getViolationStream(populator.getPasswordInfo(),config,logger)
                                                                  .map(pi -> String.format("%s#%s", pi.getOracleSidDisplay(),pi.getActionRequired().getMessage()))
                                                                  .collect(Collectors.toList());
      if (notInPlaceUpgrade && saveContext && violations.isEmpty())
      { // Only the source context is saved here
         // Looks up the source entry by SID and PDB name, null for a container whose con ID is
         // below 2; throws IllegalStateException if the populator holds no such entry.
         final TDEPasswordInfo sourcePwInfo = populator.getPasswordInfo(config.getSid(),
                                                                        getPdbNameFromContainerOrNull(container),
                                                                        false).
                                                                        orElseThrow(IllegalStateException::new);
                                                                                                          
         job.saveToDB(targetPdbName, 
                      ContextMapper.getCommonContext(ContextMapper.CommonContext.tde_details_source),
                      sourcePwInfo.getTdeJobContext(container));
      }
      return violations;
   }

   /**
    * Logs every entry, then returns those whose action is not NO_ACTION_REQUIRED. SID comparisons
    * ignore case. If any source-SID entry reports NO_TDE and any target-CDB entry is closed,
    * nothing is returned: for example source "db1" with NO_TDE and target "CDB1" closed gives an
    * empty stream even when CDB1's action is not NO_ACTION_REQUIRED.
    */
   private static Stream<TDEPasswordInfo> getViolationStream(List<TDEPasswordInfo> passwordInfoList,
                                                             CommonConfig config,
                                                             UpgLogger logger)
   {
      passwordInfoList.forEach(pi -> logger.info(pi.toString()));

      final boolean noTdeInSource = passwordInfoList.stream()
                                          .filter(pi -> pi.getSid().equalsIgnoreCase(config.getSid()))
                                          .anyMatch(pi -> pi.getPasswordRequired() == PasswordRequired.NO_TDE);

      final boolean targetIsClosed = passwordInfoList.stream()
                                           .filter(pi -> pi.getSid().equalsIgnoreCase(config.getTargetCdb()))
                                           .anyMatch(TDEPasswordInfo::isClosed);

      if (noTdeInSource && targetIsClosed)
      {
         return Stream.empty();
      }
      return passwordInfoList.stream()
                             .filter(pwInfo -> pwInfo.getActionRequired() != ActionRequired.NO_ACTION_REQUIRED);
   }
   
   /**
    * Opens a process logged into container conName for this config and returns its full output as
    * one string.
    */
   public static String executeSQL(CommonConfig config, 
                                         List<String> sqlList, 
                                         List<SqlplusReplacement> sqlReplacements, 
                                         List<Consumer<String>> lineConsumers,
                                         String conName,
                                         ExecutionEnv env,
                                         UpgLogger logger) throws CommonException, IOException, InterruptedException
   {
      final ExecuteProcess process = new ExecuteProcess(env,logger);
      Process sqlplus = process.startSilentSqlProcessWithLogin(config, conName);
      return executeSQLWithProcess(sqlplus, sqlList, sqlReplacements, lineConsumers, logger);  
   }

   /**
    * All input is written before any output is read. For each statement, after the statement line,
    * one extra line is written per replacement variable it contains, in sqlReplacements order: the
    * keystore password through ProcessPasswordWriter, or the text "external store" when the
    * keystore has no such alias. Each output line is appended to the returned string and also
    * passed to every caller consumer.
    */
   public static String executeSQLWithProcess(Process sqlplus, 
                                                    List<String> sqlList, 
                                                    List<SqlplusReplacement> sqlReplacements, 
                                                    List<Consumer<String>> lineConsumers,
                                                    UpgLogger logger) throws CommonException, InterruptedException
   {
      final KeyStore keyStore = KeyStore.getInstance();
      final OutputStream stdin = sqlplus.getOutputStream();
      final PrintWriter sqlplusPrintWriter = new PrintWriter(stdin);
      final ProcessPasswordWriter passwordWriter = new ProcessPasswordWriter(sqlplusPrintWriter);

      // Makes "&" the substitution character so "&pw"-style variables are prompted for; the
      // settings are echoed with prompt first so they appear in the captured output.
      String style = "set define \"&\" verify off linesize 12000 pagesize 0 feedback off heading off wrap off echo on";
      sqlplusPrintWriter.println("prompt " + style);
      sqlplusPrintWriter.println(style);

      for (final String sql : sqlList)
      {
         includeSqlInOutput(sqlplusPrintWriter, sql);
         sqlplusPrintWriter.println(sql);
         for (final SqlplusReplacement pair : sqlReplacements)
         {
            final String key = pair.getVariableName();
            // Normalizes the name so "pw" and "&pw" both search for "&pw".
            String varName = key.startsWith("&") ? key : String.format("&%s",key);
            if (sql.contains(varName))
            {
               final boolean hasAlias = keyStore.hasAlias(pair.getKeystoreAlias());
               // Logs only the variable name and whether the alias exists, never the password.
               logger.info(lang.entxt("LOG_TWO_VALUES",varName,hasAlias));
               if (hasAlias)
               {
                  keyStore.usePassword(passwordWriter, pair.getKeystoreAlias());
               }
               else
               {
                  // With no alias, "keystore identified by &pw" becomes "keystore identified by
                  // external store".
                  sqlplusPrintWriter.println("external store");
               }
            }
         }
      }
      // exit followed by closing stdin ends the input, so the process can finish and its output
      // stream reaches end.
      sqlplusPrintWriter.println("exit");
      sqlplusPrintWriter.flush();
      sqlplusPrintWriter.close();

      final StringBuilder sb = new StringBuilder();
      final List<Consumer<String>> allLineConsumers = new ArrayList<>();
      // The collecting consumer is added first, so the returned text is built before caller
      // consumers see each line.
      allLineConsumers.add(line -> sb.append(line).append(Constants.NEW_LINE));
      allLineConsumers.addAll(lineConsumers);
      try (final CoreReader reader = new TDECoreReader(sqlplus.getInputStream(),
                                                       sqlReplacements,
                                                       allLineConsumers,
                                                       Collections.emptyList(),
                                                       logger,
                                                       Constants.NEW_LINE))
      {
         reader.run();            
      }
      catch (IOException e)
      {
         logger.warn(lang.entxt("IOEXCEP_CLOSE_RESORC", e.getMessage()), e);
      }

      // Waiting after the reader finishes ensures the process has exited before returning; an
      // interrupt propagates as InterruptedException.
      sqlplus.waitFor();
      return sb.toString();
   }
   
   /**
    * Echoes the statement into the output before it runs. A statement containing "&" has define
    * turned off around its prompt line so the echo itself does not trigger substitution, then "&"
    * is restored for the real statement.
    */
   private static void includeSqlInOutput(PrintWriter sqlplusPrintWriter, String sql)
   {
      final boolean turnOffDefine = sql.contains("&");
      if (turnOffDefine) sqlplusPrintWriter.println("set define off");
      sqlplusPrintWriter.println("prompt " + sql);
      if (turnOffDefine) sqlplusPrintWriter.println("set define \"&\"");
   }

   /**
    * True when the version in force at conversion compares at or above 12.2.
    */
   public static boolean sourceVersionAtConversionIsMin122(CommonConfig config)
   {
      return Utilities.cmpVersions(getSourceVersionAtConversion(config), Version.V122, 1) >= 0;
   }
   
   public static String getSourceVersionAtConversion(CommonConfig config)
   {
      // If the plugin happens before the upgrade, the source version applies, otherwise the target
      // version.
      return config.getCommonWorkOption().pluginBeforeUpgrade() ? config.getSourceVersion() : config.getTargetVersion();
   }
   
   public static Optional<String> getPdbNameFromContainer(Container container)
   {
      // Con ID 2 or higher counts as a PDB and yields its name; IDs 0 and 1 give empty.
      return container.getConId() >= 2 ? Optional.of(container.getName()) : Optional.empty(); 
   }
   
   public static String getPdbNameFromContainerOrNull(Container container)
   {
      return getPdbNameFromContainer(container).orElse(null);
   }
   
   public static boolean containerIsPdb(Container container)
   {
      return getPdbNameFromContainer(container).isPresent();
   }
   
   /**
    * Comparator that puts non-PDB containers before PDBs, then within the same kind sorts null
    * names first, then by case-sensitive name.
    */
   public static int sortByContainer(Container container1, Container container2)
   {
      final boolean container1IsPdb = containerIsPdb(container1);
      final boolean container2IsPdb = containerIsPdb(container2);
      
      // True only when exactly one container is a PDB: root versus PDB "A" gives -1.
      if (container1IsPdb ^ container2IsPdb) 
      { 
         return container1IsPdb ? 1 : -1;
      }
      final String conName1 = container1.getName();
      final String conName2 = container2.getName();
      final Boolean conName1IsNull = conName1 == null;
      final Boolean conName2IsNull = conName2 == null;
      if (conName1IsNull || conName2IsNull)
      {
         // Name 1 null and name 2 not gives false.compareTo(true) = -1, so the null name comes
         // first; both null gives 0.
         return conName2IsNull.compareTo(conName1IsNull);
      }
      return conName1.compareTo(conName2);
   }

}
