/*
 * Holds flashback figures for a database as plain mutable fields: an active flag, a name, limit,
 * used, reclaimable, a file count, a destination and a size value. Each field has a getter and a
 * setter that store and return values exactly as given. There are no checks, so used may exceed
 * limit and negative values are kept.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public class FlashbackInfo implements Serializable {
  private static final long serialVersionUID = -4043703272812739045L;
  
  private boolean m_active;
  private String m_name;
  private long m_limit;
  private long m_used;
  private long m_reclaimable;
  private long m_files;
  private String m_file_dest;
  private long m_dsize;

  public FlashbackInfo(boolean active, String name, long limit,
                       long used, long reclaimable, long files,
                       String file_dest, long dsize) {
    this.m_active = active;
    this.m_name = name;
    this.m_limit = limit;
    this.m_used = used;
    this.m_reclaimable = reclaimable;
    this.m_files = files;
    this.m_file_dest = file_dest;
    this.m_dsize = dsize;
  }

  public boolean isActive() {
    return m_active;
  }

  public void setActive(boolean active) {
    this.m_active = active;
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    this.m_name = name;
  }

  public long getLimit() {
    return m_limit;
  }


  public void setLimit(long limit) {
    this.m_limit = limit;
  }

  public long getUsed() {
    return m_used;
  }


  public void setUsed(long used) {
    this.m_used = used;
  }

  public long getReclaimable() {
    return m_reclaimable;
  }


  public void setReclaimable(long reclaimable) {
    this.m_reclaimable = reclaimable;
  }

  public long getFiles() {
    return m_files;
  }


  public void setFiles(long files) {
    this.m_files = files;
  }

  /**
   * The destination accessors are named get_file_dest and set_file_dest, unlike the other getters
   * and setters.
   */
  public String get_file_dest() {
    return m_file_dest;
  }


  public void set_file_dest(String file_dest) {
    this.m_file_dest = file_dest;
  }

  public long getDSize() {
    return m_dsize;
  }

  public void setDSize(long dsize) {
    this.m_dsize = dsize;
  }
}
