/*
 * Contract for an identity server's endpoint URLs, resource server, production flag, alias and
 * JSON URL.
 */
package oracle.commons.aru.server;

public interface IdentityServer
{
    public String getTokenSite();


    public String getDeviceSite();


    public ResourceServer getResourceServer();


    public boolean isProduction();


    public String getAlias();


    String getAuJsonUrl();
}
