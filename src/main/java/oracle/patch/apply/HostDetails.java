/*
 * Holds the platform and the database and OPatch release values as static fields, with a private
 * constructor so the class is never instantiated.
 */
package oracle.patch.apply;

import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.aru.metadata.AruRelease;

public class HostDetails {
  private HostDetails() { }

  public static AruPlatform ARU_PLATFORM = AruPlatform.LINUX_X64;

  public static final AruRelease DB_ARU_RELEASE = AruRelease.ORACLE_DB_19_0_0_0_0;
  public static final AruRelease OPATCH_ARU_RELEASE = AruRelease.OPATCH_19_0_0_0_0;
}
