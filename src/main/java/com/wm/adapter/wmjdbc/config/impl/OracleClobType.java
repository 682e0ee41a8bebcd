package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * This is JDBCType implementation class for Clob mapping.
 * 
 */
public class OracleClobType extends ClobType {


	public OracleClobType(String name, int code, JAVAType javaType) {
		super(name,code,javaType);
	}

	/**
	 * To get the data from the stream passed.
	 * @param pstmt PreparedStatement to set data.
	 * @param index Index for the pstmt.
	 * @param value To be set after convesion to native sql type.
	 */

	public void setInput(PreparedStatement pstmt, int index , Object value)	throws SQLException, DataMappingException, IOException {

		Reader reader;
		// Same order as for BLOBs: temporary CLOB first, with setCharacterStream at an
		// Integer.MAX_VALUE length only when handleClob returns false.
		if(javaType.toString().equals("Reader")) {
			reader = (Reader)value;
			if(false == handleClob(pstmt, index, reader) ) {
				pstmt.setCharacterStream(index, reader, Integer.MAX_VALUE);
			}
		}
		else if(javaType.toString().equals("STRING")) {
			String data  = (String)value;
			StringReader	 stream = new StringReader(data);
			// The length passed is the String's char count, e.g. 4 for "abcd".
			pstmt.setCharacterStream(index,stream,data.length());
		}
		else if(javaType.toString().equals("CLOB")) {
			Clob clob  = (Clob)value;
			if(false == handleClob(pstmt, index, clob.getCharacterStream()))	{
				pstmt.setClob(index,clob);
			}
		}
		else if(javaType.toString().equals("OBJECT")) {
			pstmt.setObject(index,value);
		}
		else	{
			throw new DataMappingException(338);
		}
	}

	/**
	 * Oracle specific method. Clean the temporary CLOBs if required.
	 * @param clob to be freed.
	 * @throws SQLException
	 */
	protected void clean(Clob clob)throws SQLException
	{
		// The cast requires an Oracle CLOB. Only temporary CLOBs are freed, and stored ones are
		// left as they are.
		if(CLOB.isTemporary((CLOB)clob)){
			CLOB.freeTemporary((CLOB)clob);
		}
	}
	

	/**
	 * Returns true once the temporary CLOB is bound. SQLException and IOException propagate, while
	 * other exceptions are printed and return false.
	 */
	private boolean handleClob(PreparedStatement pstmt, int index, Reader reader) throws SQLException, IOException {


		Connection conn = pstmt.getConnection();
		Clob clob = null;
		try{
			clob = getClobObj(conn,reader);
			pstmt.setClob(index,clob);
			return true;
			
		}catch (Exception e) {
			if(e instanceof SQLException)	{
				throw (SQLException)e;
			}
			else if(e instanceof IOException) {
				throw (IOException)e;
			}
			else {
				e.printStackTrace();				
				return false; 
			}
		}
	}

	private Clob getClobObj(Connection conn, Reader reader) throws Exception {
		
				
		CLOB tempClob = null;
		// Session-duration temporary CLOB, filled in 1024-char chunks and not freed here once
		// bound.
		try{

		    // Create a temporary CLOB 
		    tempClob = CLOB.createTemporary(conn, true, CLOB.DURATION_SESSION); 

		    tempClob.open(CLOB.MODE_READWRITE); 

		    Writer tempClobWriter = tempClob.getCharacterOutputStream(); 


		    // Put the data in the temporary CLOB 
		    char[] buffer = new char[1024]; 
		    int length = 0; 
		    while ((length = reader.read(buffer))!= -1) 
		    { 
		      tempClobWriter.write(buffer, 0, length); 
		    } 
		    tempClobWriter.flush();
		    tempClobWriter.close();
		    
		    tempClob.close();
		    return tempClob;	
		}
		catch (Exception exp){
			// A failed copy frees the temporary CLOB before rethrowing.
			if(null != tempClob ) tempClob.freeTemporary(); // free temporary clob if error occurs.
			throw exp;
		}		

	}


}
