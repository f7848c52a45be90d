package oracle.commons.config.parser;

import java.util.Locale;

/**
 * Models an entry internal to a {@link FileParser}.
 */
public class FileEntry
{
	final String prefix;
	final String param;
	final String value;
	String replacedValue = null;
	
	FileEntry(String prefix, String param, String value, boolean normalizeKey)
	{
		// With normalizeKeys, prefix and param are lower-cased in the English locale so keys
		// compare the same whatever the default locale; a null param throws here, while a null
		// prefix stays null.
		if(normalizeKey)
		{
			this.prefix = prefix == null?  null : prefix.toLowerCase(Locale.ENGLISH);
			this.param = param.toLowerCase(Locale.ENGLISH);
		}
		else
		{
			this.prefix = prefix;
			this.param = param;
		}
		this.value = value;
	}

	/** @return The first part of this file entry. */
	public String getPrefix()
	{
		return prefix;
	}

	/** @return The middle part of this file entry. */
	public String getParam()
	{
		return param;
	}

	/**
	 * @return {@code prefix.param}, the composite name that uniquely identifies an entry within
	 *         this file. If prefix is {@code null}, it returns {@code param}.
	 */
	public String getKey()
	{
		// For example, prefix "upg1" and param "log_dir" give "upg1.log_dir", and a null prefix
		// gives just "log_dir".
		return String.format("%s%s", prefix != null? prefix+"." : "", param);
	}
	
	/**
	 * @return The last, rightmost part of this file entry. If the line includes trailing comments,
	 *         they are discarded from the return value of this call.
	 */
	public String getValue()
	{
		// Once a replacement has been applied, it takes over from the value as parsed, for
		// toString and so for the text loaded into Properties.
		return replacedValue == null? value : replacedValue;
	}

	void setReplacedValue(String replacedValue)
	{
		this.replacedValue = replacedValue;
	}

	@Override
	public String toString()
	{
		// This uniquely identifies the line within the file, it is used to spot duplicated
		// parameter definitions.
		return String.format("%s=%s", getKey(), getValue());
	}
}
