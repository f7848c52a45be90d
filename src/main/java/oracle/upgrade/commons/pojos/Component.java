/*
 * Holds one database component's identity, version, status, schema, tablespace and space figures.
 * Instances are built only through two factories, each of which fixes the CompType.
 * newFullInstance carries every size value and infers the type from whether a version is known.
 * newAppInstance sets the type to APP and zeroes all sizes. All fields are final, and equality and
 * hashing use cid alone, so components can key sets and maps by their id.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Objects;

public class Component implements Serializable {
  private static final long serialVersionUID = 2738001306001774368L;

  /**
   * Each constant's getCompId is simply its name; for example, XDB gives "XDB".
   */
  public enum CompId {
    APEX, CONTEXT, JAVAVM, MISC, OLS, SDO, XDB;

    public String getCompId() {
      return name();
    }
  }

  public enum CompType {
    APP, METADATA, ORACLE_MAINTAINED
  }

  private final String cid;
  private final String cname;
  private final String version;
  private final String status;
  private final long numSchema;
  private final String schema;
  private final String def_ts;
  private final String script_file;
  private final boolean processed;
  private final boolean install;
  private final long sys_kbytes;
  private final long sysaux_kbytes;
  private final long def_ts_kbytes;
  private final long ins_sys_kbytes;
  private final long ins_def_kbytes;
  private final long archivelog_kbytes;
  private final long flashbacklog_kbytes;
  private final long pdb_archivelog_kb;
  private final String namespace;
  private final String prev_version;
  private final String orig_version;
  private final CompType compType;
  private final boolean removed;

  private Component(String cid, String cname, String version, String status,
                    long numSchema, String schema, String def_ts,
                    String script_file, boolean processed, boolean install,
                    long sys_kbytes, long sysaux_kbytes, long def_ts_kbytes,
                    long ins_sys_kbytes, long ins_def_kbytes,
                    long archivelog_kbytes, long flashbacklog_kbytes,
                    long pdb_archivelog_kb, String namespace,
                    String prev_version, String orig_version,
                    CompType compType, boolean removed) {
    this.cid = cid;
    this.cname = cname;
    this.version = version;
    this.status = status;
    this.numSchema = numSchema;
    this.schema = schema;
    this.def_ts = def_ts;
    this.script_file = script_file;
    this.processed = processed;
    this.install = install;
    this.sys_kbytes = sys_kbytes;
    this.sysaux_kbytes = sysaux_kbytes;
    this.def_ts_kbytes = def_ts_kbytes;
    this.ins_sys_kbytes = ins_sys_kbytes;
    this.ins_def_kbytes = ins_def_kbytes;
    this.archivelog_kbytes = archivelog_kbytes;
    this.flashbacklog_kbytes = flashbacklog_kbytes;
    this.pdb_archivelog_kb = pdb_archivelog_kb;
    this.namespace = namespace;
    this.prev_version = prev_version;
    this.orig_version = orig_version;
    this.compType = compType;
    this.removed = removed;
  }

  /**
   * Chooses METADATA when version is null and ORACLE_MAINTAINED otherwise; the caller cannot pick
   * the type directly.
   */
  public static Component newFullInstance(String cid, String cname,
                                          String version, String status,
                                          long numSchema, String schema,
                                          String def_ts, String script_file,
                                          boolean processed, boolean install,
                                          long sys_kbytes, long sysaux_kbytes,
                                          long def_ts_kbytes,
                                          long ins_sys_kbytes,
                                          long ins_def_kbytes,
                                          long archivelog_kbytes,
                                          long flashbacklog_kbytes,
                                          long pdb_archivelog_kb,
                                          String namespace,
                                          String prev_version,
                                          String orig_version,
                                          boolean removed) {
    return new Component(cid, cname, version, status, numSchema, schema,
        def_ts, script_file, processed, install, sys_kbytes, sysaux_kbytes,
        def_ts_kbytes, ins_sys_kbytes, ins_def_kbytes, archivelog_kbytes,
        flashbacklog_kbytes, pdb_archivelog_kb, namespace,
        prev_version, orig_version, ((version == null)? CompType.METADATA :
          CompType.ORACLE_MAINTAINED), removed);
  }

  /**
   * Passes null for cname and script_file and 0 for all eight size figures, so getSys_kbytes and
   * the other size getters report 0 for such components.
   */
  public static Component newAppInstance(String cid, String version,
                                         String status, long numSchema,
                                         String schema, String def_ts,
                                         boolean processed, boolean install,
                                         String namespace, String prev_version,
                                         String orig_version,
                                         boolean removed) {
    return new Component(cid, null, version, status, numSchema,
        schema, def_ts, null, processed, install,
        0, 0, 0, 0, 0, 0, 0, 0, namespace,
        prev_version, orig_version, CompType.APP, removed);
  }

  public String getCname() {
    return this.cname;
  }

  public String getScript_file() {
    return this.script_file;
  }

  public long getSys_kbytes() {
    return this.sys_kbytes;
  }

  public long getSysaux_kbytes() {
    return this.sysaux_kbytes;
  }

  public long getDef_ts_kbytes() {
    return this.def_ts_kbytes;
  }

  public long getIns_sys_kbytes() {
    return this.ins_sys_kbytes;
  }

  public long getIns_def_kbytes() {
    return this.ins_def_kbytes;
  }

  public long getArchivelog_kbytes() {
    return this.archivelog_kbytes;
  }

  public long getFlashbacklog_kbytes() {
    return this.flashbacklog_kbytes;
  }

  public long getPDB_archivelog_kb() {
    return this.pdb_archivelog_kb;
  }

  public String getCid() {
    return this.cid;
  }

  public String getVersion() {
    return this.version;
  }

  public String getStatus() {
    return this.status;
  }

  public String getSchema() {
    return this.schema;
  }

  public String getDef_ts() {
    return this.def_ts;
  }

  public boolean isProcessed() {
    return this.processed;
  }

  public boolean isInstall() {
    return this.install;
  }

  public boolean isRemoved() {
    return this.removed;
  }

  public long getNumSchema() {
    return this.numSchema;
  }

  public String getNamespace() {
    return this.namespace;
  }

  public String getPrev_version() {
    return this.prev_version;
  }

  public String getOrig_version() {
    return this.orig_version;
  }

  public CompType getCompType() {
    return this.compType;
  }

  @Override
  public String toString() {
    // An app component, whose cname is null, prints as its cid followed by "null".
    return cid + " " + cname;
  }

  /**
   * Compares only cid, so two components with the same cid but different versions or statuses are
   * equal. The other object must be a Component, and any subclass counts.
   */
  @Override
  public boolean equals(Object another) {
    if (! (another instanceof Component)) {
      return false;
    }

    Component aComp = (Component)another;
    return this.getCid().equals(aComp.getCid());
  }

  /**
   * The hash uses only the cid, as equals does.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(getCid());
  }
}
