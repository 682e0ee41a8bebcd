package com.wm.adapter.wmjdbc.config;

/**
 * Thrown when a value can't be mapped between its Java type and its SQL type.
 */
public class DataMappingException extends Exception
{
	/**
	 * @param code Code of the mapping error, carried in the message.
	 */
	public DataMappingException(int code)
	{
		// The code is only part of the message text; this class keeps no field for it.
		super("Data mapping error " + code);
	}
}
