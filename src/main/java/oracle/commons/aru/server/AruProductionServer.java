/*
 * Supplies fixed endpoint settings for an identity server that reports itself as production. The
 * token and device URLs are both built from one shared host, the resource server is created once
 * per instance, and the alias and JSON URL are constants, so no getter varies between calls.
 */
package oracle.commons.aru.server;

public class AruProductionServer implements IdentityServer
{
    /**
     * Both the token and device URLs are built from this host, so changing it moves both endpoints
     * together.
     */
    private static final String site = "login-ext.identity.oraclecloud.com";

    /**
     * Built once at construction, so getResourceServer returns this same object on every call.
     */
    private final ResourceServer resourceServer = createResourceServer();


    @Override
    public String getTokenSite()
    {
        return String.format("https://%s/oauth2/v1/token", AruProductionServer.site);
    }


    @Override
    public String getDeviceSite()
    {
        return String.format("https://%s/oauth2/v1/device", AruProductionServer.site);
    }


    @Override
    public ResourceServer getResourceServer()
    {
        return this.resourceServer;
    }


    private ResourceServer createResourceServer()
    {
        return new ResourceServer()
        {
            @Override
            public String getSite()
            {
                return "updates.oracle.com";
            }


            @Override
            public String translateDownloadUrl(String url)
            {
                return url;
            }
        };
    }


    @Override
    public boolean isProduction()
    {
        return true;
    }


    @Override
    public String getAlias()
    {
        return "pbasic";
    }


    @Override
    public String getAuJsonUrl()
    {
        return "https://download.oracle.com/otn-pub/otn_software/autoupgrade.json";
    }
}
