package oracle.upgrade.commons.io.pfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.collect.collect.Multimap;
import oracle.commonx.collect.collect.MultimapLinkedList;
import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.utils.errors.COM109;
import oracle.commons.utils.errors.COM131;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.sql.ExecuteSql;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Creates a PFile from the parameters currently in use by the source database.
 *
 */
public class PFileReplicator {
  private final Language lang = Language.getInstance();
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private final ExecuteSql sql;
  private final String pFileLocation;
  /**
   * Matches a value holding at least one comma, such as "1,2"; a value with no comma never
   * matches.
   */
  private final Pattern mValues = Pattern.compile("([\\w\\W]+)(,[\\w\\W]+)+");
  /**
   * Values of these parameters keep their commas and are written as one quoted value instead of
   * being split.
   */
  private final List<String> commaParams = Arrays.asList("event", "_trace_events");
  /**
   * Must match the separator the query concatenates between columns; each row must split into
   * exactly six parts.
   */
  private final String queryDelimiter = ":_:";

  public static PFileReplicator newInstance(UpgradeConfig uc, UpgLogger logger, String pFileLocation) {
    return new PFileReplicator(uc, logger, pFileLocation);
  }

  public PFileReplicator(UpgradeConfig uc, UpgLogger logger, String pFileLocation) {
    this.uc = uc;
    this.logger = logger;
    this.pFileLocation = pFileLocation;
    // Without a logger or config no query executor is built, so createPFile would fail on this
    // instance.
    if (logger == null || uc == null) {
      sql = null;
    } else {
      // the modes that start from the target home read the database there, and so does an
      // unplugRelocate, whose clones are upgraded in the target CDB
      sql = Settings.getInstance().getDepMode().isUpgradeOrPostFixups() || uc.getWorkOption().isUnplugRelocate()
          ? ExecuteSql.execFromTarget(this.logger, this.uc) : ExecuteSql.execFromSource(this.logger, this.uc);
      // check that we can write to the pfile mount point
      File file = new File(pFileLocation);
      // getParent returns null for a bare file name, and new File(null) then throws
      // NullPointerException.
      File dir = new File(file.getParent());
      // An unwritable directory is only logged; construction still succeeds and the write fails
      // later.
      if (!dir.canWrite()) {
        logger.error(lang.entxt("PFR_WRITE_ERROR", file.getAbsolutePath()));
      }
    }
  }

  /**
   * <p>Creates a signed PFile at the configured location, unless a readable file already exists there.</p>
   * @throws COM131 when the parameters cannot be read from the database
   * @throws COM109 when the file cannot be written
   */
  public String createPFile() throws COM131, COM109 {
    logger.info(lang.entxt("PFR_START_COPY"));
    // An existing readable file is kept as is and never regenerated or re-signed.
    if (!(new File(pFileLocation)).canRead()) {
      createPFileFromScratch();
    } else {
      logger.info(lang.entxt("PFR_PFILE_EXISTS", pFileLocation));
    }
    return pFileLocation;
  }

  /**
   * Creates a PFile using runtime parameters of the database and includes an autoupgrade signature.
   */
  private void createPFileFromScratch() throws COM131, COM109 {
    try {
      logger.info(lang.entxt("PFR_CREATING_FROM", "memory"));
      createPfileFromQuery();
      logger.info(lang.entxt("PFR_SIGNING_PFILE", pFileLocation));
    } catch (SQLException e) {
      logger.error(lang.entxt("PFR_UNABLE_TO_CREATE_PFILE"), e);
      throw new COM131(e);
    } catch (IOException e) {
      logger.error(lang.entxt("IOEXCEPTION_ERROR"), e);
      throw new COM109(e, pFileLocation);
    }
  }

  /**
   * Queries the parameters from v$parameter2 and v$spparameter, writes them to a new PFile
   * and adds a signature.
   * @throws IOException
   * @throws SQLException
   */
  private void createPfileFromQuery() throws IOException, SQLException {
    // Each row is name, spfile value, isspecified, runtime value, sid and type, joined by ':_:'
    // with a trailing separator. Carriage returns are dropped and line feeds become spaces so a
    // row stays on one PFile line.
    String query = String.join(System.lineSeparator(),
        "select distinct vp.name || ':_:' ||",
        "replace(replace(nvl(vsp.value,'NULL'), chr(13), ''), chr(10), ' ') || ':_:' ||",
        "nvl(vsp.isspecified,'NOSPF') || ':_:' ||",
        "replace(replace(vp.value, chr(13), ''), chr(10), ' ') || ':_:' ||",
        "nvl(vsp.sid,'NULL') || ':_:' ||",
        "vp.type || ':_:' pfile",
        "from sys.v$parameter2 vp left outer join sys.v$spparameter vsp ",
        "on vp.name=vsp.name and (vsp.sid='*' or vsp.sid in (select instance_name from v$instance)) ",
        "where vp.isdefault = 'FALSE' or nvl(vsp.isspecified,'NOSPF')='TRUE' or upper(vp.name)='COMPATIBLE' ",
        "order by 1;");
    FileWriter fw = null;
    File file = new File(pFileLocation);
    // If the file appeared since the readability check, createNewFile returns false and nothing is
    // written or signed.
    if (file.createNewFile()) {
      boolean written = false;
      try {
        fw = new FileWriter(file);
        BufferedWriter bw = new BufferedWriter(fw);
        Date date = new Date();
        bw.write("# autoupgrade pfile " + date.toString() + System.lineSeparator());
        // The trailing ':_:' yields no extra part, because split drops trailing empty strings.
        List<String> rows = sql.quickSQL("CDB$ROOT", query);
        Multimap<String, String> params = processRows(rows);
        // collect the distinct values of each parameter name and write them once the name changes
        String tmpName = null;
        List<String> tmpValues = new ArrayList<>();
        // Relies on entries of one name being adjacent; the query orders by the whole row, which
        // starts with the name.
        for (Map.Entry<String, String> param : params.entries()) {
          String pName = param.getKey();
          String value = param.getValue();
          if (tmpName == null) {
            tmpName = pName;
            tmpValues.add(value);
          } else if (!tmpName.equalsIgnoreCase(pName)) {
            // we got here but tmpName is already set, so we got here because the pName changed, therefore we will write
            // the previous now
            for (String s : tmpValues) {
              bw.write(tmpName + "=" + s + System.lineSeparator());
            }
            tmpName = pName;
            tmpValues.clear();
            tmpValues.add(value);
          } else if (!tmpValues.contains(value)) {
            tmpValues.add(value);
          }
        }
        // we got out of the loop, so write tmpName and values now
        if (tmpName != null) {
          for (String s : tmpValues) {
            bw.write(tmpName + "=" + s + System.lineSeparator());
          }
        }
        // The writer must be closed before signing so the buffered lines are flushed ahead of the
        // appended signature.
        bw.close();
        addSignatureToFile(pFileLocation);
        written = true;
      } finally {
        if (!written) {
          if (fw != null) {
            try {
              fw.close();
            } catch (IOException ignored) {
              // the incomplete file is removed below
            }
          }
          file.delete();
        }
      }
    }
  }

  /**
   * <p>Scrupulously process parameter rows obtained from queries and compile them into a Multimap.</p>
   * <p>Navigate intricacies such as separating elements, adjusting format for commas,
   * and excluding specific parameters.</p>
   *
   * @param rawRows The raw rows of parameters obtained from the database.
   * @return A Multimap containing processed parameter names and corresponding values.
   */
  public Multimap<String, String> processRows(List<String> rawRows) {
    Multimap<String, String> output = MultimapLinkedList.create();
    for (String row : rawRows) {
      String[] part = row.split(queryDelimiter);
      // Rows that do not split into exactly six parts are skipped without logging.
      if (part.length == 6) {
        String pName = part[0];
        String type = part[5];
        // Types 3 and 6 are written unquoted; every other type gets single quotes.
        boolean quoteValue = !(type.equals("3") || type.equals("6"));
        String spValues = quoteValue ? "'" + part[1].trim() + "'" : part[1].trim();
        String isSpecified = part[2];
        String pValues = quoteValue ? formatValue(part[0], part[3]) : part[3];
        // A sid of '*' is kept, so such rows are written as "*.name".
        String instance = part[4].equals("NULL") ? "" : part[4];
        // IFILE entries are never copied into the generated file.
        if (!pName.equalsIgnoreCase("IFILE")) {
          if (!instance.equals("")) {
            pName = instance + "." + pName;
          }
          // An spfile-specified value takes precedence over the runtime value from v$parameter2.
          if (isSpecified.equalsIgnoreCase("TRUE")) {
            output.put(pName, spValues);
          } else {
            output.put(pName, pValues);
          }
        }
      }
    }
    return output;
  }

  /**
   * <p>Process parameter values and format them accordingly.</p>
   * <p>Handle scenarios involving commas in parameter lists.</p>
   *
   * @param pName The parameter name.
   * @param input The input parameter value.
   * @return The formatted parameter value.
   */
  private String formatValue(String pName, String input) {
    Matcher matcher = mValues.matcher(input);
    StringBuilder sb = new StringBuilder();
    // The name must match exactly in lower case; any other case falls through to the comma split.
    if (commaParams.contains(pName)) {
      // keep the commas inside a single quoted value
      sb.append("'").append(input).append("'");
    } else if (matcher.find()) {
      // in this case the value in v$parameter2 comes as 1,2,3,4,5,6 and should go as '1','2','3','4','5','6'
      String[] values = input.split(",");
      for (String value : values) {
        sb.append("'").append(value.trim()).append("',");
      }
      // Removes the trailing comma left by the loop.
      sb.deleteCharAt(sb.length() - 1);
    } else {
      sb.append("'").append(input).append("'");
    }
    return sb.toString();
  }

  /**
   * Embeds a signature within the specified PFile, marking it as having been generated by AutoUpgrade.
   * {@code
   * # DBUpgradeInspector[timestamp]
   * }
   * @param sourcePFile :  The PFile to which the signature shall be added.
   * @throws IOException
   */
  private void addSignatureToFile(String sourcePFile) throws IOException {
    File file = new File(sourcePFile);
    // In this pattern "mm" is minutes and "hh" is the 12-hour clock, and five y's zero-pad the
    // year to five digits.
    SimpleDateFormat dt = new SimpleDateFormat("yyyyymmddhhmmss");
    String date = dt.format(new Date());
    String dbuiMark = "# DBUpgradeInspector[" + date + "]" + Constants.NEW_LINE;
    // Opened in append mode so the parameter lines already written stay in place.
    Writer output = new BufferedWriter(new FileWriter(file, true));
    output.append(dbuiMark);
    output.close();
  }
}
