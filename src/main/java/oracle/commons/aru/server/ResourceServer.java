/*
 * Contract for a resource server: its site and its mapping of download URLs.
 */
package oracle.commons.aru.server;

public interface ResourceServer
{
    public String getSite();


    public String translateDownloadUrl(String url);
}
