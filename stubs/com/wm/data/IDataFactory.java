/*
 * Stand-in for the webMethods Integration Server class of this name, which can't be had here.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates IData documents.
 */
public class IDataFactory
{
	/**
	 * @return an empty document.
	 */
	public static IData create()
	{
		List<String> keys = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		return () -> new IDataCursor()
		{
			private int position = -1;

			public boolean first()
			{
				position = keys.isEmpty() ? -1 : 0;
				return position == 0;
			}

			public boolean next()
			{
				if (position + 1 >= keys.size())
				{
					return false;
				}
				position++;
				return true;
			}

			public String getKey()
			{
				return keys.get(position);
			}

			public Object getValue()
			{
				return values.get(position);
			}

			public void setValue(Object value)
			{
				values.set(position, value);
			}

			public void insertAfter(String key, Object value)
			{
				position++;
				keys.add(position, key);
				values.add(position, value);
			}
		};
	}
}
