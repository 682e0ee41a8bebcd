package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

public class OracleSQLXMLType extends JDBCType {

	public OracleSQLXMLType(String name, int code, JAVAType javaType) {
		super(name, code, javaType);
	}

	/**
	 * Converts the Object into SQLXML and sets the mapped value into PreparedStatement.
	 * 
	 * @param pstmt PreparedStatement to set data.
	 * @param index Index for the pstmt.
	 * @param value To be set after convesion to native sql type.
	 */
	public void setInput(PreparedStatement pstmt, int index ,
			Object value) throws SQLException, DataMappingException, IOException {


		// A new SQLXML is created from the statement's connection on every call, before the
		// javaType check.
		Connection con = pstmt.getConnection();
		SQLXML xmlData = con.createSQLXML();

		if (!(javaType == null)) {
			if (javaType.toString().equals("STRING")) {
				// setString is called once on the fresh SQLXML, which can only be written once.
				xmlData.setString((String) value);
				pstmt.setSQLXML(index, xmlData); 
			}
			else {
				throw new DataMappingException(338);
			}
		}
		else {
			throw new DataMappingException(338);
		}  
	}


	@Override
	public Object getOutput(ResultSet results, int index) throws SQLException, DataMappingException {
		// Only STRING and OBJECT produce a value. A null or other javaType returns null instead of
		// raising 338.
		Object obj = null;
		SQLXML sqlxml = null;
		// Manual type mapping to STRING.
		if(null != javaType){
			if(javaType.toString().equals("STRING")) {
				sqlxml = results.getSQLXML(index);
				// A SQL NULL gives a null SQLXML, which maps to null.
				obj = (null != sqlxml)?sqlxml.getString():null;
			}
		}
		if(null != javaType){
			if(javaType.toString().equals("OBJECT")) {
				// OBJECT uses the base JDBCType mapping.
				obj = super.getOutput(results, index);
			}
		}
		return obj;
	}
}
