/*
 * Loads user-facing texts from UTF-8 property files on the classpath, picked by the JVM's
 * user.language. The common bundle is loaded first, then the bundle for the application type, and
 * both go into two maps. txt and entxt look up a key and format it with MessageFormat when values
 * are given. txt falls back to entxt, and entxt falls back to returning the key itself. All
 * loading happens once in the constructor, and a key defined in more than one bundle stops
 * construction with an exception.
 */
package oracle.upgrade.commons.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import oracle.upgrade.commons.context.AppContext;

public class LangSettings {
  
  // texts loaded from the language resource bundles, looked up by txt
  private final Map<String,String> txt = new HashMap<>();
  // second copy of the loaded texts, looked up by entxt
  private final Map<String,String> entxt = new HashMap<>();
  private final String LANG;
  private final AppContext.AppType pack;
  
  public LangSettings() {
    this(AppContext.AppType.AUTOUPGRADE,System.getProperty("user.language"));
  }
  
  public LangSettings(AppContext.AppType app) {
    this(app,System.getProperty("user.language"));
  }
  
  /**
   * The language code only selects the resource file name. Loading runs here, so a bundle that
   * cannot be read fails the constructor.
   */
  private LangSettings(AppContext.AppType app, String lang){
    LANG = lang;
    pack = app;
    loadLanguageInfo();
  }
  
  /**
   * Only PREUPGRADE and AUTOUPGRADE add a second bundle; any other app type gets the common texts
   * alone.
   */
  private void loadLanguageInfo(){
    populateGlobalDictionary(resourceBundleFromFile("common"));
    switch (pack) {
      case PREUPGRADE -> populateGlobalDictionary(resourceBundleFromFile("preupgrade"));
      case AUTOUPGRADE -> populateGlobalDictionary(resourceBundleFromFile("autoupgrade"));
      default -> {
      }
    }
    
  }
  
  public String txt(String StringKey) {
    if (txt.containsKey(StringKey)) {
      return txt.get(StringKey);
    }else {
      return entxt(StringKey);
    }
  }
  
  /**
   * Formats only when values are passed, so the stored pattern is returned unchanged when called
   * with none; e.g. "Found {0}" with 3 gives "Found 3".
   */
  public String txt(String StringKey, Object... values) {
    if (txt.containsKey(StringKey)) {
      if (values.length > 0) {
        return MessageFormat.format(txt.get(StringKey), values);
      } else {
        return txt.get(StringKey);
      }
    }else {
      return entxt(StringKey,values);
    }
  }
  
  public String entxt(String StringKey) {
    if (entxt.containsKey(StringKey)) {
      return entxt.get(StringKey);
    }else {
      // An unknown key comes back as the key itself, so a missing text shows its key instead of
      // failing.
      return StringKey;
    }
  }
  
  public String entxt(String StringKey, Object... values) {
    if (entxt.containsKey(StringKey)) {
      if (values.length > 0) {
        return MessageFormat.format(entxt.get(StringKey), values);
      } else {
        return entxt.get(StringKey);
      }
    }else {
      return StringKey;
    }
  }
  
  /**
   * Each key goes into both maps, and a key already present from an earlier bundle throws, so the
   * common and application bundles must not share keys.
   */
  private void populateGlobalDictionary(ResourceBundle source){
    Enumeration<String> keys = source.getKeys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      String oldVal1 = txt.put(key, source.getString(key));
      String oldVal2 = entxt.put(key, source.getString(key));
      if (oldVal1 != null || oldVal2 != null) {
        System.out.println("Overlapping Resource File (" + key + "). Exiting...");
        throw new IllegalStateException("Overlapping Resource File (" + key + "). Exiting...");
      }
    }
    
  }
  
  private ResourceBundle resourceBundleFromFile(String baseFile){
    // For example, baseFile "common" with LANG "en" gives
    // /resources/common/lang/text_en.properties.
    String resourceFile = "/resources/"+baseFile+"/lang/text_" + LANG + ".properties";
    try (InputStream is = this.getClass().getResourceAsStream(resourceFile)) {
      return new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8));
    } catch (IOException e) {
      System.err.println("There was an error loading the dictionary, this is an internal error");
      throw new IllegalStateException("Error with dictionary");
    }
  }
  
}
