package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

/**
 * This is JDBCType implementation class for Oracle CHAR[] e.g. char(5). 
 *
 */
public class OracleFixedCharType extends JDBCType {
	public OracleFixedCharType(String name, int code, JAVAType javaType) {
		super(name,code,javaType);
	}

	/**
	 * To set a string as a fixed CHAR value matching the column length.
	 * If string set is of 2 char and is to be inserted in char(5) column, it will be inserted as 
	 * the string followed by 3 padding characters
	 * @param pstmt PreparedStatement to set data.
	 * @param index Index for the pstmt.
	 * @param value To be set after convesion to native sql type.
	 */
	public void setInput(PreparedStatement pstmt, int index , Object value)	throws SQLException, DataMappingException {
		// Binds the value as a fixed CHAR for CHAR column comparison. pstmt must be an
		// OraclePreparedStatement itself, or the cast throws ClassCastException.
		if(javaType.toString().equals("STRING")){
			((OraclePreparedStatement) pstmt).setFixedCHAR(index, (String) value);
		}
		else{
			throw new DataMappingException(338);
		}
	}

	/**
	 * Gets the string from the CallableStatement with different javaType.
	 * @param cstmt  CallableStatement to get data.
	 * @param index Index for the cstmt.
	 * @return Object from the cstmt for the given index.
	 */
	public Object getOutput(CallableStatement  cstmt, int index) throws SQLException, DataMappingException {
		// The string comes back as stored, padding included: "ab" in a CHAR(5) column reads as
		// "ab" plus 3 blanks.
		String str = cstmt.getString(index);
		
		if (cstmt.wasNull()) {
			return null;
		}
		return convToJAVAType(str);
	}

	/**
	 * Gets the Object from the ResultSet with the different javaType.
	 */
	@Override
	public Object getOutput(ResultSet results, int index) throws SQLException, DataMappingException {
		String str = results.getString(index);
		
		if (results.wasNull()) {
			return null;
		}
		return convToJAVAType(str);
	}

	/**
	 * Only STRING is supported, and any other javaType raises error 338.
	 */
	private Object convToJAVAType(String str) throws DataMappingException {
		if(javaType.toString().equals("STRING")){
			return str;
		}
		else{
			throw new DataMappingException(338);
		}			
	}
}
