package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

/**
 * This is JDBCType implementation class for Blob mapping.
 *
 */

public class OracleBlobType extends JDBCType {

    public OracleBlobType(String name, int code, JAVAType javaType) {
          super(name, code, javaType);
    }

    /**
    * Convert into BLOB type and sets the mapped value into PreparedStatement
    * @param pstmt PreparedStatement to set data.
    * @param index Index for the pstmt.
    * @param value To be set after convesion to native sql type.
    */
    public void setInput(PreparedStatement pstmt, int index , Object value)	throws SQLException, DataMappingException, IOException {
		InputStream inputStream;
		// A temporary Oracle BLOB is tried first. setBinaryStream with an Integer.MAX_VALUE length
		// is used only when handleOracleBlob returns false.
		if(javaType.toString().equals("InputStream")) {
			inputStream = (InputStream) value;
			if(! handleOracleBlob(pstmt, index, inputStream)){
				pstmt.setBinaryStream(index, inputStream, Integer.MAX_VALUE);
			}
		}
		else if(javaType.toString().equals("byte array")) {
			byte[] data  = (byte[])value;
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			// The stream length is the array length, so a null byte[] is not accepted here.
			pstmt.setBinaryStream(index,stream,data.length);
		}
		else if(javaType.toString().equals("BLOB")) {
			Blob blob  = (Blob)value;
			// The Blob's content is copied into a temporary BLOB, and the original Blob is bound
			// only on fallback.
			if(! handleOracleBlob(pstmt, index, blob.getBinaryStream())){
				pstmt.setBlob(index,blob);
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
    * Gets the Object from the CallableStatement and convert into BLOB.
    * @param cstmt  CallableStatement to get data.
    * @param index Index for the cstmt.
    * @return Object.  Object(Blob) from the cstmt for the given index.
    */
    public Object getOutput(CallableStatement cstmt, int index) throws SQLException, DataMappingException {

          Blob blob = null;

          // OBJECT returns the driver value directly, with no wasNull check.
          if (javaType.toString().equals("OBJECT")) {
                return cstmt.getObject(index);
          } else {
                blob = cstmt.getBlob(index);
                if (cstmt.wasNull()) {
                      return null;
                }
                return refineBlob(blob);
          }
	}

    @Override
    public Object getOutput(ResultSet results, int index) throws SQLException, DataMappingException {
        Blob blob = null;

        if (javaType.toString().equals("OBJECT")) {
            return results.getObject(index);
        } else {
            blob = results.getBlob(index);
            if (results.wasNull()) {
                return null;
            }
            return refineBlob(blob);
        }
	}

	private Object refineBlob(Blob blob) throws DataMappingException, SQLException {
		if(javaType.toString().equals("InputStream")) {
			return blob.getBinaryStream(); 
		}
		else if(javaType.toString().equals("byte array")) {
			long length = blob.length();
			// getBytes positions are 1-based, so a 10-byte BLOB gives getBytes(1, 10), the whole
			// content. The int cast limits this path to Integer.MAX_VALUE bytes.
			return blob.getBytes(1, (int) length);
		}
		else if(javaType.toString().equals("BLOB")) {
			return blob;			
		}
		else	{
			throw new DataMappingException(338);
		}
	}

	/**
	 * Returns true once the temporary BLOB is bound. SQLException and IOException propagate, while
	 * any other exception is printed and returns false so the caller uses the generic setter.
	 */
	private boolean handleOracleBlob(PreparedStatement pstmt, int index, InputStream inputStream) throws SQLException, IOException {
		Connection conn = pstmt.getConnection();
		Blob blob;
		try {
			blob = getOracleSpecificBlob(conn,inputStream);
			pstmt.setBlob(index, blob);
			return true;
		} catch (Exception e) {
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

	private Blob getOracleSpecificBlob(Connection conn, InputStream inputStream)throws Exception {
		BLOB tempBlob = null;
		try{
			 // The temporary BLOB lasts for the session and is not freed here once bound.
			 tempBlob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
			tempBlob.open(BLOB.MODE_READWRITE);
	 		OutputStream  tempBlobWriter = tempBlob.getBinaryOutputStream();
    
		    // Put the data in the temporary BLOB 
		    byte[] buffer = new byte[1024]; 
		    // The data is copied in 1024-byte chunks: a 2500-byte stream is written as 1024, 1024
		    // and 452 bytes.
		    int length = 0; 
		    while ((length = inputStream.read(buffer))!= -1) 
		    { 
		    	tempBlobWriter.write(buffer, 0, length); 
		    } 
		    // The writer is flushed and closed before the LOB is closed, so all data is written
		    // first.
		    tempBlobWriter.flush();
		    tempBlobWriter.close();
		    
		    tempBlob.close();
		    return tempBlob;
		    
		}
		catch (Exception exp){
			// On any failure the temporary BLOB is freed, then the original exception is rethrown.
			if(null != tempBlob ) tempBlob.freeTemporary(); // free temporary blob if error occurs.
			throw exp;
		} 
	}
}
