/*
 * Stand-in for the webMethods Integration Server class of this name, which can't be had here.
 */
package com.wm.data;

/**
 * A document: an ordered list of key/value pairs.
 */
public interface IData
{
	/**
	 * @return a new cursor over this document, before its first pair.
	 */
	IDataCursor getCursor();
}
