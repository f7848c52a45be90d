package oracle.commons.config.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.commons.context.Constants;
import oracle.commonx.io.CoreReader;

/**
 * Take decision on which entries to keep and which to discard for the input file.
 */
public final class FileParser
{
	private final FileFilter fileFilter;
	private final ConfigProperties properties;
	private final Map<String, String> replaceTags;
	private final String rawText;
	private final boolean normalizeKeys;

	private FileParser(String filename, byte[] content, boolean normalizeKeys) throws IOException
	{
		this.normalizeKeys = normalizeKeys;
		this.fileFilter = new FileFilter( filename, normalizeKeys );
		// With normalized keys the tag map is case-insensitive, so a key that differs only in case
		// updates the existing tag rather than adding a second one.
		this.replaceTags = normalizeKeys? new TreeMap<>(String.CASE_INSENSITIVE_ORDER) : new HashMap<>();
		// "N/A" is a sentinel meaning the global log directory was not defined; as long as it
		// stays, no value is expanded.
		this.replaceTags.put(ConfigParameters.autoUpgLogDir.getGlobalKey(), "N/A");

		// Steps run in a fixed order: filter and check duplicates, warn about skipped lines, then
		// expand values, then rebuild the text so Properties sees the replaced values.
		List<FileEntry> usableEntries = readLines( content );
		fileFilter.logOrPrintExcludedLines( null );
		applyReplacements( usableEntries );
		
		// Need to recollect in order to pick the replaced values: writes lines to memory.
		this.rawText = usableEntries
				.stream()
				.map( FileEntry::toString )
				.collect( Collectors.joining( Constants.NEW_LINE ) );
		// Load the file's content into a property instance.
		this.properties = new ConfigProperties();
		// getBytes and InputStreamReader both use the platform default charset, so they agree with
		// each other; cleanLine has already cut values down to ASCII.
		try (InputStream targetStream = new ByteArrayInputStream(rawText.getBytes()))
		{
			this.properties.load( new InputStreamReader(targetStream) );
		}
	}

	public static FileParser newByteInstance( byte[] content, boolean normalizedKeys ) throws IOException
	{
		return new FileParser( null, content, normalizedKeys );
	}
	
	public static FileParser newInstance( String fileName ) throws IOException
	{
		return new FileParser(
				fileName, Files.readAllBytes( Paths.get( fileName ) ), false );
	}

	public static FileParser newInstanceWithNormalizedKeys( String fileName ) throws IOException
	{
		return new FileParser(
				fileName, Files.readAllBytes( Paths.get( fileName ) ), true );
	}
	
	private void applyReplacements( List<FileEntry> myLines )
	{
		// Record global definitions for later expansion of variable values.
		for( FileEntry entry : myLines )
		{
			// Only keys already present as tags, which is just the global log directory, are
			// overwritten by the file's own definition.
			boolean addToMap = replaceTags.keySet().stream()
					.anyMatch(key -> key.equalsIgnoreCase(entry.getKey()));
			if(addToMap)
			{
				replaceTags.put( entry.getKey(), entry.getValue() );
			}
		}
		
		for(FileEntry entry : myLines)
		{
			String globalKey;
			String globalValue;
			
			String recordValue = entry.value;
			for (Map.Entry<String, String> mapEntry : replaceTags.entrySet())
			{
				if( mapEntry.getValue().equals( "N/A" ) )
				{
					globalValue = "N/A";
				}
				else if(Constants.IS_WINDOWS)
				{
					// For example, a global value "/u01/logs" becomes "/u01/logs/cfgtoollogs" on
					// non-Windows systems; on Windows the separator is written twice.
					globalValue = mapEntry.getValue() + Constants.FILE_SEP + Constants.FILE_SEP + "cfgtoollogs";
				}
				else
				{
					globalValue = mapEntry.getValue() + Constants.FILE_SEP + "cfgtoollogs";
				}
				
				
				globalKey = mapEntry.getKey();
				
				boolean replaceValue;
				if(normalizeKeys)
				{
					// The value is lower-cased but the tag key is not, so this match relies on the
					// key being lower case itself.
					replaceValue = recordValue.toLowerCase(Locale.ENGLISH).contains( globalKey );
				}
				else
				{
					replaceValue = recordValue.contains( globalKey );
				}
				
				if ( replaceValue && !globalValue.contains("N/A") )
				{
					// Replacement always starts from the parsed value, never from an earlier
					// replacement, and it stops at the first matching tag.
					entry.setReplacedValue( replaceParameterizedValues(
							globalKey, recordValue, globalValue ) );
					// Break out on first replacement
					break;
				}
			}
		}
	}
	
	/**
	 * Replace a reference to a global key in a local value with the global value,
	 * followed by whatever comes after the first ':' of the local value.
	 * @return updated String, or the local value unchanged if the key is not found
	 */
	public String replaceParameterizedValues(
			final String globalKey, final String localValue, final String globalValue )
	{
		// The global key is used as a regular expression, so any regex metacharacters in it take
		// effect.
		Pattern patternGlobalDir = Pattern.compile(globalKey, normalizeKeys? Pattern.CASE_INSENSITIVE : 0);
		Matcher matcherGlobalDir = patternGlobalDir.matcher(localValue);
		if(matcherGlobalDir.find())
		{
			// Only the text after the first ':' survives. For example,
			// "global.autoupg_log_dir:db1" becomes globalValue + "/db1", and a value with no ':'
			// gives globalValue + "/".
			String[] value = localValue.split(":",2);
			String finalValue = value.length == 1 ? "" : value[1];
			if(Constants.IS_WINDOWS)
			{
				return globalValue + Constants.FILE_SEP + Constants.FILE_SEP + finalValue.trim();
			}
			else
			{
				return globalValue + Constants.FILE_SEP + finalValue.trim();
			}
		}
		else
		{
			return localValue;
		}
	}
	
	private List<FileEntry> readLines(byte[] fileContent)
	{
		CoreReader reader = new CoreReader.CoreReaderBuilder( new ByteArrayInputStream( fileContent ) )
				.setLineConsumers( Collections.singletonList( (Consumer<String>) fileFilter::filter ) )
				.build();
		reader.run();
		fileFilter.checkForDuplicates();
		return fileFilter.usableEntries;
	}
	
	public String getPropertyValue(String prefix, String propertyName)
	{
		return getOrDefault(prefix + "." + propertyName,null);
	}

	public String getPropertyValue(String fullPropertyName)
	{
		return getOrDefault(fullPropertyName,null);
	}
	
	/**
	 * Overwrite property value in the properties loaded by this instance.
	 * @param key
	 * @param newValue
	 */
	public void overwriteProperty(String key, String newValue) {
		this.properties.setProperty(key, newValue);
	}
	public void deleteProperty(String key) {
		this.properties.remove(key);
	}

	public String getOrDefault(String fullPropertyName, String defaultValue)
	{
		return (String) properties.getOrDefault(fullPropertyName,defaultValue);
	}
	
	public boolean containsKey(String fullPropertyKey)
	{
		return properties.containsKey(fullPropertyKey);
	}

	public ConfigProperties getProperties()
	{
		return properties;
	}
	
	public FileFilter getFileFilter()
	{
		return fileFilter;
	}
	
	public List<FileEntry> getUsableEntries()
	{
		return fileFilter.usableEntries;
	}
	
	/**
	 * @return the prefixes of the usable entries other than "global", each once, in file order
	 */
	public List<String> getUsablePrefixes()
	{
		return getUsableEntries().stream()
				.map( FileEntry::getPrefix )
				.filter( prefix -> prefix != null && !prefix.equalsIgnoreCase( "global" ) )
				.distinct()
				.collect( Collectors.toList() );
	}
	
	@Override
	public String toString()
	{
		return rawText;
	}
	
	/**
	 * Check if this instance's content contains the provided alias parameter.
	 */
	public String hasAlias( String alias )
	{
		for( FileEntry entry : getUsableEntries() )
		{
			// Unlike the checks in FileFilter, this comparison is case-sensitive; it returns "N/A"
			// when no entry has this key.
			if( entry.getKey().equals( alias ) )
			{
				return entry.getValue();
			}
		}
		return "N/A";
	}
	
	public boolean checkForAlias( String localKey )
	{
		for( FileEntry entry : getUsableEntries() )
		{
			if( entry.getKey().equals( localKey ) )
			{
				// This returns true when no entry has the given key, and false as soon as one
				// does.
				return false;
			}
		}
		return true;
	}
}
