/*
 * Splits each configuration line into an optional prefix, a parameter and a value, keeping matches
 * as FileEntry objects in usableEntries and recording unmatched or empty-valued lines in
 * excludedLines. checkForDuplicates is only meaningful once every line has gone through filter,
 * and logOrPrintExcludedLines reports the skipped lines afterwards.
 */
package oracle.commons.config.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commonx.utils.errors.ConfigurationError;
import oracle.commons.context.Constants;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Filters out unduly lines from a file that is about to be processed by {@link FileParser}.
 */
public class FileFilter
{
	/**
	 * Group 1 is the first word, group 3 the dotted remainder after a prefix, group 4 the value
	 * and group 5 any trailing text before a '#'; for "upg1.dbname = orcl # c" this gives prefix
	 * upg1, param dbname, value "orcl".
	 */
	final Pattern recordPattern = Pattern.compile("^\\s*([\\w]+)\\s*(\\.\\s*([\\w.]+))?\\s*=\\s*([/\\w\\s\\\\.$:()'=+\\-,*\\d]+)\\s*([^#]*)");
	final List<FileEntry> usableEntries = new ArrayList<>();
	final List<String> excludedLines = new ArrayList<>();
	private final boolean normalizeKeys; 
	private final String filename;

	FileFilter(boolean normalizeKeys)
	{
		this(null, normalizeKeys);
	}
	
	FileFilter(String filename, boolean normalizeKeys)
	{
		// An absent filename becomes "" so the skipped-lines message can still be formatted.
		this.filename = filename != null? filename : "";
		this.normalizeKeys = normalizeKeys;
	}

	FileEntry filter(String line)
	{
		Matcher matcher = recordPattern.matcher(line);
		if( !matcher.find() )
		{
			String trimmedLine = line.trim();
			// Blank lines and '#' comments are dropped silently rather than reported as excluded.
			if (trimmedLine.length()>0 && !trimmedLine.startsWith("#")) {
				excludedLines.add(line);
			}
			return null;
		}
		boolean hasPrefix = matcher.group(2) != null;
		String prefix = hasPrefix ? cleanLine(matcher.group(1)) : null;
		String param = hasPrefix ? cleanLine(matcher.group(3)) : cleanLine(matcher.group(1));
		String value = cleanLine(matcher.group(4));
		// A key with nothing usable after '=' is reported as excluded instead of producing an
		// entry.
		if(value.isEmpty())
		{
			excludedLines.add(line);
			return null;
		}
		FileEntry entry = new FileEntry(prefix, param, value, normalizeKeys);
		usableEntries.add(entry);
		return entry;
	}
	
	void checkForDuplicates()
	{		
		Language lang = Language.getInstance();
		for(FileEntry thisEntry : usableEntries)
		{
			// Each count includes the entry itself, hence the test for more than one; identical
			// lines are reported before conflicting values for one key.
			long exactMatchCount = usableEntries.stream()
					.filter(otherEntry -> thisEntry.toString().equalsIgnoreCase(otherEntry.toString()))
					.count();
			if(exactMatchCount > 1)
			{
				throw new ConfigurationError(lang.txt("FP_DUPLICATE_ENTRY", thisEntry.toString()));
			}
			long keyMatchCount = usableEntries.stream()
					.filter(otherEntry -> thisEntry.getKey().equalsIgnoreCase(otherEntry.getKey()))
					.count();
			if(keyMatchCount > 1)
			{
				throw new ConfigurationError(lang.txt("FP_DUPLICATE_DEFINITION", thisEntry.getKey()));
			}
		}
	}
	
	private String cleanLine(String rawString)
	{
		String text = rawString;
		//catch non-printable characters
		text = text.replaceAll("\\p{C}"," ");
		text = text.replaceAll("[^\\x00-\\x7F]", ""); // remove weird characters, try to keep just ASCII chars
		text = text.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", ""); //delete weird unicode characters that might mess around
		text = text.trim();
		// Runs of slashes collapse to one ("a//b" becomes "a/b"), and any run of backslashes
		// becomes exactly two.
		text = text.replaceAll("/+", "/");
		text = text.replaceAll("\\\\+", "\\\\\\\\");
		return text;
	}
	
	public void logOrPrintExcludedLines( UpgLogger logger )
	{
		if( excludedLines.isEmpty() )
		{
			return;
		}
		Language lang = Language.getInstance();
		String lines = excludedLines.stream()
				.map( line -> "\t" + line)
				.collect( Collectors.joining(Constants.NEW_LINE ) );
		String msg = lang.entxt("FP_SKIPPED_LINES", filename, lines);
		// Without a logger the message goes to standard error.
		if(logger != null){
			logger.warn( msg );			
		}
		else {
			StdUtil.errPrintln( msg );
		}
	}
}
