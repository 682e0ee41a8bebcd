/*
 * Stand-in for the webMethods adapter kit class of this name, which can't be had here.
 */
package com.wm.adk.cci.record;

import com.wm.data.IData;

/**
 * A record of the adapter kit, read through its IData form.
 */
public interface WmRecord
{
	/**
	 * @return the record as an IData document.
	 */
	IData getIData();
}
