/*
 * Stand-in for the webMethods Integration Server class of this name, which can't be had here.
 */
package com.wm.data;

/**
 * A position in an IData document.
 */
public interface IDataCursor
{
	/**
	 * Moves to the first pair.
	 * @return false when the document is empty.
	 */
	boolean first();

	/**
	 * Moves to the next pair.
	 * @return false, staying where it is, when there is no next pair.
	 */
	boolean next();

	/**
	 * @return the key of the pair at the cursor.
	 */
	String getKey();

	/**
	 * @return the value of the pair at the cursor.
	 */
	Object getValue();

	/**
	 * Replaces the value of the pair at the cursor.
	 * @param value the new value.
	 */
	void setValue(Object value);

	/**
	 * Inserts a pair after the cursor and moves onto it.
	 * @param key the key.
	 * @param value the value.
	 */
	void insertAfter(String key, Object value);
}
