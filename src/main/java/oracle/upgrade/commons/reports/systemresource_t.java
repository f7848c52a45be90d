/*
 * Builds a read-only view of a SystemResource XML element once its name is confirmed. Every
 * Tablespace and Rollback_segment child is parsed through Parse into a list. Four single children
 * are looked up by name and parsed into fields, and each stays null when its child is absent. All
 * fields are final and set only in the constructor; toString renders every part, and COM116 from
 * the name check or from parsing reaches the caller.
 */
package oracle.upgrade.commons.reports;

import java.util.ArrayList;
import java.util.List;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class systemresource_t
{
   /**
    * Created at declaration, so the list already exists when the constructor's loop adds to it and
    * stays empty, not null, when there are no Tablespace children.
    */
   final List<tablespace_t> tablespaces = new ArrayList<tablespace_t>();
   final archivelogs_t archivelogs;
   final flashbacklogs_t flashbacklogs;
   final List<rollback_segment_t> rollback_segments = new ArrayList<rollback_segment_t>();
   final flashback_info_t flashback_info;

   final archivelogs_t archivedest_info;

  systemresource_t(Node systemResourceNode) throws COM116
  {
    XmlUtilities.confirmNodeName(systemResourceNode, "SystemResource");

      // With zero matching children the loop body never runs and the list stays empty.
      for(Node childNode : XmlUtilities.getChildNodesWithName(systemResourceNode, "Tablespace"))
      {
        tablespaces.add(Parse.parse_tablespace_xml(childNode));
      }


      for(Node childNode : XmlUtilities.getChildNodesWithName(systemResourceNode, "Rollback_segment"))
      {
        rollback_segments.add(Parse.parse_rollback_segment_xml(childNode));
      }


    Node childArchiveLogNode = XmlUtilities.getNamedChildNode(systemResourceNode, "ArchiveLogs");
    Node childFlashbackLogNode = XmlUtilities.getNamedChildNode(systemResourceNode, "FlashbackLogs");
    Node childFlashbackInfoLogNode = XmlUtilities.getNamedChildNode(systemResourceNode, "Flashback_info");
    Node childArchivedestInfoNode = XmlUtilities.getNamedChildNode(systemResourceNode, "ArchiveLogs");

    // Each final field must be assigned exactly once in the constructor, so a conditional
    // expression picks between the parsed value and null; callers must check these fields for null
    // before use.
    archivelogs = childArchiveLogNode != null ? Parse.parse_archivelogs_xml(childArchiveLogNode) : null;
    flashbacklogs = childFlashbackLogNode != null ? Parse.parse_flashbacklogs_xml(childFlashbackLogNode) : null;
    flashback_info = childFlashbackInfoLogNode != null ? Parse.parse_flashback_info_xml(childFlashbackInfoLogNode) : null;
    archivedest_info = childArchivedestInfoNode != null ? Parse.parse_archivelogs_xml(childArchivedestInfoNode) : null;
  }

  @Override
  public String toString()
  {
    return "systemresource_t{" +
           "tablespaces=" + tablespaces +
           ", archivelogs=" + archivelogs +
           ", flashbacklogs=" + flashbacklogs +
           ", rollback_segments=" + rollback_segments +
           ", flashback_info=" + flashback_info +
           ", archivedest_info=" + archivedest_info +
           '}';
  }
}
