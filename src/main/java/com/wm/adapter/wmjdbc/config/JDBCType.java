package com.wm.adapter.wmjdbc.config;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the type mappings: sets a Java value into a PreparedStatement and reads
 * a column or OUT parameter back as the Java type that it is mapped to.
 */
public class JDBCType
{
	protected String name;

	/** The java.sql.Types or OracleTypes code of the SQL type. */
	protected int code;

	protected JAVAType javaType;

	/** The database name of a user-defined type, such as "PERSON_T"; null when not set. */
	protected String nativeSqlType;

	public JDBCType(String name, int code, JAVAType javaType)
	{
		this.name = name;
		this.code = code;
		this.javaType = javaType;
	}

	/**
	 * @param nativeSqlType The database name of the user-defined type.
	 */
	public void setNativeSqlType(String nativeSqlType)
	{
		this.nativeSqlType = nativeSqlType;
	}

	/**
	 * Sets SQL NULL of this type for a null value, else sets the value with setInput.
	 * @param pstmt PreparedStatement to set data.
	 * @param index Index for the pstmt.
	 * @param value To be set.
	 */
	public void checkNullAndSetInput(PreparedStatement pstmt, int index, Object value)
			throws SQLException, DataMappingException, IOException
	{
		// The three-argument setNull is used only when a native type name is set, as JDBC asks for
		// user-defined and REF types.
		if (value == null && nativeSqlType != null)
		{
			pstmt.setNull(index, code, nativeSqlType);
		}
		else if (value == null)
		{
			pstmt.setNull(index, code);
		}
		else
		{
			// Null never reaches setInput from here, so overrides need no null check on this path.
			setInput(pstmt, index, value);
		}
	}

	/**
	 * Sets the value into the PreparedStatement as it is.
	 * @param pstmt PreparedStatement to set data.
	 * @param index Index for the pstmt.
	 * @param value To be set.
	 */
	public void setInput(PreparedStatement pstmt, int index, Object value)
			throws SQLException, DataMappingException, IOException
	{
		pstmt.setObject(index, value);
	}

	/**
	 * @param cstmt CallableStatement to get data.
	 * @param index Index for the cstmt.
	 * @return the OUT value at index, null when it is SQL NULL.
	 */
	public Object getOutput(CallableStatement cstmt, int index) throws SQLException, DataMappingException
	{
		// wasNull refers to the last value read, so it must come after getObject for this index.
		Object obj = cstmt.getObject(index);
		return cstmt.wasNull() ? null : obj;
	}

	/**
	 * @param results ResultSet to get data.
	 * @param index Index for the results.
	 * @return the column value at index, null when it is SQL NULL.
	 */
	public Object getOutput(ResultSet results, int index) throws SQLException, DataMappingException
	{
		// Same order as above: read the column first, then ask wasNull.
		Object obj = results.getObject(index);
		return results.wasNull() ? null : obj;
	}
}
