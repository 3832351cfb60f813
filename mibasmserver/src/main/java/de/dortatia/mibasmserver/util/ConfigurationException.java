package de.dortatia.mibasmserver.util;

/**
 * Exception in contract configuration.
 */
public class ConfigurationException extends RuntimeException
{
	/**
	 * Create new instance.
	 *
	 * @param message error message
	 */
	public ConfigurationException(String message)
	{
		// This is unchecked, so callers need not declare it. The message is the only detail it
		// carries.
		super(message);
	}
}
