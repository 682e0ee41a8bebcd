/*
 * Stand-in for the webMethods Integration Server class of this name, which can't be had here.
 */
package com.wm.data;

/**
 * Reads and writes the values of an IData document by key.
 */
public class IDataUtil
{
	/**
	 * @return the value under key, or null.
	 */
	public static Object get(IDataCursor cursor, String key)
	{
		return find(cursor, key) ? cursor.getValue() : null;
	}

	/**
	 * @return the IData under key, or null.
	 */
	public static IData getIData(IDataCursor cursor, String key)
	{
		return (IData) get(cursor, key);
	}

	/**
	 * @return the IData array under key, or null.
	 */
	public static IData[] getIDataArray(IDataCursor cursor, String key)
	{
		return (IData[]) get(cursor, key);
	}

	/**
	 * Replaces the value under key, else appends the pair.
	 */
	public static void put(IDataCursor cursor, String key, Object value)
	{
		if (find(cursor, key))
		{
			cursor.setValue(value);
		}
		else
		{
			cursor.insertAfter(key, value);
		}
	}

	/**
	 * Moves to the pair under key, else to the last pair.
	 */
	private static boolean find(IDataCursor cursor, String key)
	{
		for (boolean more = cursor.first(); more; more = cursor.next())
		{
			if (key.equals(cursor.getKey()))
			{
				return true;
			}
		}
		return false;
	}
}
