/*
 * Reads one Tablespace element's attributes into final fields, with a default for each attribute
 * that is missing.
 */
package oracle.upgrade.commons.reports;

import oracle.commons.utils.errors.COM116;

import org.w3c.dom.Node;

class tablespace_t
{
   final String name;
   final long additional_size;
   final long min;
   final long alloc;
   final long inc_by;
   final boolean fauto;
   final String contents;

   tablespace_t(Node tablespaceNode) throws COM116
   {
     XmlUtilities.confirmNodeName(tablespaceNode, "Tablespace");

     // A missing name or contents becomes an empty string, never null.
     name = XmlUtilities.get_xml_attribute(tablespaceNode, "name", "");
     additional_size = XmlUtilities.get_xml_attribute_long(tablespaceNode, "additional_size", "0");
     min = XmlUtilities.get_xml_attribute_long(tablespaceNode, "min", "0");
     alloc = XmlUtilities.get_xml_attribute_long(tablespaceNode, "alloc", "0");
     inc_by = XmlUtilities.get_xml_attribute_long(tablespaceNode, "inc_by", "0");
     // Only the text TRUE in any letter case, such as "true" or "True", gives true; any other
     // value gives false, and so does a missing attribute, which defaults to FALSE.
     fauto = XmlUtilities.get_xml_attribute(tablespaceNode, "fauto", "FALSE").equalsIgnoreCase("TRUE");
     contents = XmlUtilities.get_xml_attribute(tablespaceNode, "contents", "");
   }

  @Override
  public String toString()
  {
    return "tablespace_t{" +
           "name='" + name + '\'' +
           ", additional_size=" + additional_size +
           ", min=" + min +
           ", alloc=" + alloc +
           ", inc_by=" + inc_by +
           ", fauto=" + fauto +
           ", contents='" + contents + '\'' +
           '}';
  }
}
