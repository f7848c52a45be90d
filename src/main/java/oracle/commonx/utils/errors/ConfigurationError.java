package oracle.commonx.utils.errors;

import java.io.Serializable;
import java.util.Objects;

/**
 * A ConfigurationError is a runtime (unchecked) exception that represents a 
 * configuration error.
 * @module Common
 */
public class ConfigurationError
extends RuntimeException
implements Serializable
{

	private static final long serialVersionUID = 9052014282223481317L;

	/**
	 * A null message throws NullPointerException at construction rather than producing an error
	 * with no text.
	 */
	public ConfigurationError(final String message)
	{
		super(Objects.requireNonNull(message));
	}
	
	public ConfigurationError(final String message, final Throwable cause)
	{
		super(Objects.requireNonNull(message),cause);
	}

	/**
	 * Private, so no instance can be created without a message.
	 */
	@SuppressWarnings("unused")
	private ConfigurationError() {}
	
}
