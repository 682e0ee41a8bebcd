package com.wm.adapter.wmjdbc.config;

/**
 * The name of the Java type that a JDBCType maps to, such as "STRING" or "byte array".
 */
public class JAVAType
{
	private final String name;

	/**
	 * @param name Name of the Java type.
	 */
	public JAVAType(String name)
	{
		this.name = name;
	}

	/**
	 * @return the name of the Java type.
	 */
	public String toString()
	{
		// Subclasses compare this name with equals, so spelling and case must match exactly, e.g.
		// "STRING" but not "String".
		return name;
	}
}
