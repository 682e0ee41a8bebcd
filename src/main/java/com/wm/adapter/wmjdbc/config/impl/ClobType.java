package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is JDBCType implementation class for reading a Clob.
 */
public class ClobType extends JDBCType
{
	public ClobType(String name, int code, JAVAType javaType)
	{
		super(name, code, javaType);
	}

	/**
	 * Gets the Clob from the CallableStatement as the mapped javaType.
	 * @param cstmt CallableStatement to get data.
	 * @param index Index for the cstmt.
	 * @return Object from the cstmt for the given index.
	 */
	@Override
	public Object getOutput(CallableStatement cstmt, int index) throws SQLException, DataMappingException
	{
		// OBJECT gives the driver's value as it is, with no wasNull check and no clean call.
		if (javaType.toString().equals("OBJECT"))
		{
			return cstmt.getObject(index);
		}
		// The Clob is read before wasNull, which only reports on the last value read.
		Clob clob = cstmt.getClob(index);
		return cstmt.wasNull() ? null : refineClob(clob);
	}

	/**
	 * Gets the Clob from the ResultSet as the mapped javaType.
	 * @param results ResultSet to get data.
	 * @param index Index for the results.
	 * @return Object from the results for the given index.
	 */
	@Override
	public Object getOutput(ResultSet results, int index) throws SQLException, DataMappingException
	{
		if (javaType.toString().equals("OBJECT"))
		{
			return results.getObject(index);
		}
		Clob clob = results.getClob(index);
		return results.wasNull() ? null : refineClob(clob);
	}

	/**
	 * Maps a non-null Clob to the javaType; any name but Reader, STRING or CLOB fails with code
	 * 338.
	 */
	private Object refineClob(Clob clob) throws SQLException, DataMappingException
	{
		if (javaType.toString().equals("Reader"))
		{
			return clob.getCharacterStream();
		}
		else if (javaType.toString().equals("STRING"))
		{
			// Clob positions start at 1, so (1, length) is the whole text: length 4 gives
			// characters 1 to 4.
			String text = clob.getSubString(1, (int) clob.length());
			// clean runs only after the text is copied out; Reader and CLOB results are never
			// cleaned, as the caller still reads them.
			clean(clob);
			return text;
		}
		else if (javaType.toString().equals("CLOB"))
		{
			return clob;
		}
		throw new DataMappingException(338);
	}

	/**
	 * Cleans the Clob once its text is read; nothing to do here.
	 * @param clob that was read.
	 * @throws SQLException
	 */
	protected void clean(Clob clob) throws SQLException
	{
	}
}
