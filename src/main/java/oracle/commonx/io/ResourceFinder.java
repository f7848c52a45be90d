/*
 * Opens resources found under the "resources/" prefix through this class's classloader, either as
 * a raw stream or as the whole text. A missing resource raises IllegalArgumentException with the
 * full path.
 */
package oracle.commonx.io;

import static oracle.commons.context.Constants.NEW_LINE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
   Utils to find resources under resources/ on the classpath using the classloader
 */

public class ResourceFinder {

    private final String resourceName;
    private final static String resourceLocation = "resources/";

    /**
     * Rejects backslashes because classloader resource names use "/" as the separator.
     */
    public ResourceFinder(String resourceName) {
        if (resourceName.contains("\\")) {
            throw new IllegalArgumentException("illegal argument " + resourceName);
        }
        this.resourceName = resourceName;
    }

    /**
     * The stream is returned open, so closing it is the caller's job.
     */
    public InputStream getResourceAsStream() {
        InputStream resourceStream = null;
        String resourcePath = resourceLocation + resourceName;
        if (getClass().getClassLoader().getResource(resourcePath) != null) {
            resourceStream = getClass().getClassLoader().getResourceAsStream(resourcePath);
        }
        if (resourceStream == null) {
            throw new IllegalArgumentException("resourceStream is null [" + resourcePath + "]");
        }
        return resourceStream;
    }

    /**
     * Adds NEW_LINE after every line, so line endings are normalised and the result always ends
     * with a separator unless the resource is empty. Decodes with the platform default charset. If
     * an IOException occurs, it returns whatever text was read before it.
     */
    public String getResourceAsText() {
        StringBuilder content = new StringBuilder();
        try (InputStream is = getResourceAsStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is));) {
            String line;
            while ((line = br.readLine()) != null) {
                content.append(line).append(NEW_LINE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }
}
