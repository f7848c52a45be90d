/*
 * Loads message dictionaries from classpath property files and looks up text by key. A lookup
 * tries the user's language first, then English, then returns the key itself. A caller registers
 * resource base paths with addResource and then calls populate; txt and entxt return translations
 * only after that. Two maps are kept: the English map, which is always filled, and the native map.
 * When the language resolves to "en" in the constructor, the native map is the very same object as
 * the English map. Language codes come from the user.language and user.country system properties,
 * read once for a lazily created shared instance.
 */
package oracle.upgrade.commons.lang;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class BasicLanguage implements Serializable {
  protected static BasicLanguage instance = null;
  private static final long serialVersionUID = -4098102020182308187L;
  protected final Map<String, String> nativeDictionary;
  /**
   * When the constructor resolves the language to "en", nativeDictionary points at this same map,
   * so filling one fills both.
   */
  protected final Map<String, String> englishDictionary = new HashMap ();
  protected final List<String> resourceFiles = new ArrayList ();
  /**
   * Holds full codes such as pt_BR and zh_TW, which is why getLang turns a bare pt or zh into
   * these forms before populate checks membership.
   */
  protected final List<String> supportedLanguages = Arrays.asList (
      "en", "es", "de", "fr", "it", "ja", "ko", "pt_BR", "zh_CN", "zh_TW");
  protected String lang;

  public BasicLanguage(String lang, String country) {
    super ();
    this.lang = getLang (lang, country);
    if (this.lang.equalsIgnoreCase ("en")) {
      this.nativeDictionary = this.englishDictionary;
    } else {
      this.nativeDictionary = new HashMap ();
    }
  }

  /**
   * Turns a bare language code into the form used in file names. Null gives "en" and "pt" always
   * gives "pt_BR". "zh" gives "zh_TW" only for country "TW", and "zh_CN" otherwise, including for
   * a null country. Any other code passes through unchanged, so "de" stays "de".
   */
  private String getLang(String lang, String country) {
    if (lang == null) {
      return "en";
    }

    switch (lang) {
      case "pt":
        return "pt_BR";
      case "zh":
        if (country == null) {
          return "zh_CN";
        } else {
          if (country.equals (SupportedCountry.COUNTRY_TW)) {
            return "zh_TW";
          } else {
            return "zh_CN";
          }
        }
      default:
        break;
    }
    return lang;
  }

  /**
   * Creates the shared instance on the first call from the JVM locale properties; later calls
   * return that instance even if the properties have changed. Its dictionaries stay empty until
   * populate runs.
   */
  public static BasicLanguage getInstance() {
    if (instance != null) {
      return instance;
    }

    instance = new BasicLanguage (System.getProperty ("user.language"), System.getProperty ("user.country"));
    return instance;
  }

  public BasicLanguage addResource(String resource) {
    this.resourceFiles.add (resource);
    return this;
  }

  /**
   * Falls back to English for the "c" locale or for any code outside supportedLanguages, then
   * loads each registered resource. The nativeDictionary chosen in the constructor is not
   * reassigned here. So when a code such as "xx" is reset to "en", the native map stays an empty
   * separate map and every lookup drops through to English.
   */
  public BasicLanguage populate() {
    if ((this.lang == null) || this.lang.equalsIgnoreCase ("c")) {
      System.err.printf ("Language [%s] cannot be determined, defaulting to English\n", this.lang);
      this.lang = "en";
    } else if (! this.supportedLanguages.contains (this.lang)) {
      System.err.printf ("Unsupported language [%s], defaulting to English\n", this.lang);
      this.lang = "en";
    }

    // Having nothing to load is an error here, not an empty dictionary.
    if (this.resourceFiles.isEmpty ()) {
      System.err.print ("No dictionary file loaded!");
      throw new IllegalStateException ("No dictionary file loaded!");
    }

    try {
      for (String resource : this.resourceFiles) {
      String enPath = resource + "_en.properties";
      // The English file is read for every language because it backs all fallbacks; for example,
      // base "/msg" gives "/msg_en.properties". If that file is absent, creating the reader fails
      // and the catch below wraps the failure.
      try (final InputStream is = getClass ().getResourceAsStream (enPath)){
      populateDictionary (
          new PropertyResourceBundle (new InputStreamReader (is, StandardCharsets.UTF_8)),
          this.englishDictionary);
      }
      
      if (! this.lang.equalsIgnoreCase ("en")) {
        String path = resource + "_" + this.lang + ".properties";
        InputStream is = getClass ().getResourceAsStream (path);
        
        // With no translated file, the English entries loaded so far are copied in, so native
        // lookups still find them.
        if (is == null) {
          System.out.println ("Unable to load message file " + path);
          this.nativeDictionary.putAll (this.englishDictionary);
        } else {
          populateDictionary (
              new PropertyResourceBundle (new InputStreamReader (is, StandardCharsets.UTF_8)),
              this.nativeDictionary);
        }
      }
    }
      return this;
    } catch (Exception e) {
      e.printStackTrace ();
      throw new RuntimeException ("Unable to load message files.", e);
    }
  }

  /**
   * Copies every key of the bundle into the map after passing its value through replace. A key
   * already present aborts loading, whether it came from another resource file or from an earlier
   * English copy.
   */
  private void populateDictionary(ResourceBundle source, Map<String, String> dictionary) {
    Enumeration<String> keys = source.getKeys ();

    while (keys.hasMoreElements ()) {
      String key = keys.nextElement ();
      String value = replace (source.getString (key));

      String oldVal1 = dictionary.put (key, value);
      if (oldVal1 != null) {
        System.err.print ("Overlapping Resource File (" + key + "). Exiting...");
        throw new IllegalStateException ("Overlapping Resource File (" + key + "). Exiting...");
      }
    }
  }

  /**
   * Returns the value unchanged; a subclass may override it to rewrite each loaded value.
   */
  protected String replace(String original) {
    return original;
  }

  public String txt(String StringKey) {
    if (this.nativeDictionary.containsKey (StringKey)) {
      return this.nativeDictionary.get (StringKey);
    } else {
      return entxt (StringKey);
    }
  }

  /**
   * Formats with MessageFormat, so txt("K", 3) on the text "{0} files" gives "3 files". When the
   * key is in neither dictionary, the bare key is returned and the values are ignored.
   */
  public String txt(String stringKey, Object... values) {
    if (this.nativeDictionary.containsKey (stringKey)) {
      return MessageFormat.format (this.nativeDictionary.get (stringKey), values);
    } else {
      return entxt (stringKey, values);
    }
  }

  /**
   * Looks only at the English map and returns the key itself when it is missing.
   */
  public String entxt(String StringKey) {
    if (this.englishDictionary.containsKey (StringKey)) {
      return this.englishDictionary.get (StringKey);
    }

    return StringKey;
  }

  public String entxt(String stringKey, Object... values) {
    if (this.englishDictionary.containsKey (stringKey)) {
      return MessageFormat.format (this.englishDictionary.get (stringKey), values);
    }

    return stringKey;
  }

  public static class SupportedCountry {
    public static final String COUNTRY_BR = "BR";
    public static final String COUNTRY_CN = "CN";
    public static final String COUNTRY_TW = "TW";
  }

  public static class SupportedLanguage {
    public static final String LANG_EN = "en";
    public static final String LANG_ES = "es";
    public static final String LANG_DE = "de";
    public static final String LANG_FR = "fr";
    public static final String LANG_IT = "it";
    public static final String LANG_JA = "ja";
    public static final String LANG_KO = "ko";
    public static final String LANG_PT = "pt";
    public static final String LANG_ZH = "zh";

    /**
     * Returns the nine bare codes, without the country-qualified forms kept in supportedLanguages.
     */
    public static List<String> all() {
      return Arrays.asList (LANG_EN, LANG_ES, LANG_DE, LANG_FR, LANG_IT, LANG_JA, LANG_KO, LANG_PT, LANG_ZH);
    }
  }
}
