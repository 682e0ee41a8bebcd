package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;
import com.wm.adk.cci.record.WmRecord;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.IOException;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

/**
 * This is JDBCType implementation class for Array mapping.
 * 
 */
public class OracleArrayType extends JDBCType {

	public OracleArrayType(String name, int code, JAVAType javaType) {
		super(name, code, javaType);
	}
	
	/**
	 * Sets the value without a separate null check.
	 */
	public void checkNullAndSetInput(PreparedStatement pstmt, int index , Object value)
			throws SQLException, DataMappingException, IOException {
		// A null value is not intercepted here; it reaches setInput, where the array builders turn
		// it into an ARRAY with a null element list.
		setInput(pstmt, index, value);
	}
	/**
	 * User the given javaType for converting this data before setting And sets the mapped value into PreparedStatement
	 * @param pstmt PreparedStatement to set data.
	 * @param index Index for the pstmt.
	 * @param value To be set after convesion to native sql type.
	 */
	@SuppressWarnings("boxing")
	public void setInput(PreparedStatement pstmt, int index, Object value)
		throws SQLException, DataMappingException, IOException {
		Connection con = pstmt.getConnection();
		// The javaType name picks the conversion: only OBJECT and IDATA_ARRAY are accepted, and
		// anything else raises error 338.
		if (this.javaType.toString().equals("OBJECT"))
		{
			
			// nativeSqlType names the SQL collection type. Without it there is no descriptor, so
			// OBJECT falls back to setObject while IDATA_ARRAY is rejected.
			if (null != this.nativeSqlType ) 
			{
				ArrayDescriptor des = ArrayDescriptor.createDescriptor(this.nativeSqlType , con);
				int baseType = des.getBaseType();
				ARRAY array_to_pass = null;
				// Elements of a collection of user-defined or nested collection types must first
				// become STRUCT or ARRAY objects. Scalar elements are handed to the ARRAY
				// constructor unchanged.
				if (baseType == java.sql.Types.STRUCT || baseType == java.sql.Types.ARRAY)
				{
					array_to_pass = createArrayFromObject(value, con,des);
				}
				else
				{
					array_to_pass = new ARRAY(des, con, value); 
				}
				pstmt.setArray(index, array_to_pass);
			}
			else
			{
				pstmt.setObject(index, value);
			}
		}
		else if (this.javaType.toString().equals("IDATA_ARRAY"))
		{
			if (null != this.nativeSqlType )
			{
				ArrayDescriptor des = ArrayDescriptor.createDescriptor(this.nativeSqlType , con);
				int baseType = des.getBaseType();
				// Unlike OBJECT, this path also accepts base type OTHER. It rejects scalar element
				// types with IllegalArgumentException rather than error 338.
				if (baseType == java.sql.Types.STRUCT || baseType == java.sql.Types.OTHER || baseType == java.sql.Types.ARRAY) 
				{
					ARRAY array_to_pass = createArrayFromIData(value, con,des);
					pstmt.setArray(index, array_to_pass);
				}
				else
				{
					throw new IllegalArgumentException("Input type IDATA_ARRAY is supported only for Array of User Defined type.");	
				}
			}
			else 
			{
				throw new DataMappingException(338);
			}
		}
		else 
		{
			throw new DataMappingException(338);
		}
	}

	/**
	 * 
	 * @param value IData array, or a WmRecord whose first value is the IData array
	 * @param con
	 * @param des ArrayDescriptor for the updated array.
	 * @return Converted value to updated array.
	 * @throws SQLException
	 */
	public static ARRAY createArrayFromIData(Object value, Connection con,
			ArrayDescriptor des) throws SQLException {
		// Stays null when value is null or a WmRecord has no entries, and is passed to the ARRAY
		// constructor as null.
		Object[] structArray = null;
		if (null != value) {
			Object[] iDataArr = null;
			// Only the first entry of the record is read, and its value must be an Object[].
			if (value instanceof WmRecord) {
				WmRecord rec = (WmRecord) value;
				IData iData = rec.getIData();
				IDataCursor cursor = iData.getCursor();
				if (cursor.first()) {
					iDataArr = (Object[]) cursor.getValue();
				}
			} else {
				iDataArr = (Object[]) value;
			}
			if (null != iDataArr) {
				// The output keeps the input length and order, and i tracks the position.
				structArray = new Object[iDataArr.length];
				String baseTypeName = des.getBaseName();
				int i = 0;
				for (Object iData : iDataArr) {
					// A nested collection gets a descriptor looked up by base name, and each
					// element recurses one level down. Nested elements may themselves be a
					// WmRecord or an Object[].
					if (des.getBaseType() == java.sql.Types.ARRAY) 
					{
						// If more levels of arrays. then this code need to call recursively
						ArrayDescriptor nested_des = ArrayDescriptor.createDescriptor(
								baseTypeName, con);
						structArray[i++] = createArrayFromIData(iData, con, nested_des);

					} else {
						// Every element must be an IData here, otherwise the cast throws
						// ClassCastException.
						structArray[i++] = OracleStructType.populateStructFromIData(
								baseTypeName, (IData) iData, con);
					}
				}
			}
		}
		return new ARRAY(des, con, structArray);
	}

	/**
	 * Counterpart of createArrayFromIData for the OBJECT java type. value must be an Object[], and
	 * its elements are turned into structs or nested arrays in the same order.
	 */
	public static ARRAY createArrayFromObject(Object value, Connection con,
			ArrayDescriptor des) throws SQLException 
	{
		Object[] structArray = null;
		if (null != value) 
		{
			Object[] objArr = (Object[]) value;
			structArray = new Object[objArr.length];
			String baseTypeName = des.getBaseName();
			int i = 0;
			for (Object obj : objArr) 
			{
				if (des.getBaseType() == java.sql.Types.ARRAY) 
				{
					// If more levels of arrays. then this code need to call recursively
					ArrayDescriptor nested_des = ArrayDescriptor.createDescriptor(
							baseTypeName, con);
					structArray[i++] = createArrayFromObject(obj, con, nested_des);
				} 
				else 
				{
					structArray[i++] = OracleStructType.populateStruct(baseTypeName, obj,
							con);
				}
			}
		}
		return new ARRAY(des, con, structArray);
	}

	/**
	 * Gets the object from the CallableStatement and constructs Array from
	 * that Object. Converts Array into as per the javaType and return the
	 * equivalent Object.
	 * 
	 * @param cstmt
	 *            CallableStatement to get data.
	 * @param index
	 *            Index for the cstmt.
	 * @return Object from the cstmt for the given index.
	 */
	public Object getOutput(CallableStatement cstmt, int index)
			throws SQLException, DataMappingException {
		// getObject comes before wasNull because wasNull only reports on the last value read.
		Object obj = cstmt.getObject(index);
		if (cstmt.wasNull()) {
			return null;
		}
		// This is to convert Object[] into IData format. 
		if (this.javaType.toString().equals("IDATA_ARRAY")) {
			// With validate set to true, scalar elements are rejected, so only collections of
			// user-defined types convert.
			obj = populateTableDataAsIData(obj,true);
		}
		else if (javaType.toString().equals("OBJECT")) // convert the array contents into plain objects
		{
			// For any other javaType, the driver's object is returned unconverted.
			obj = populateTableData(obj);
		}
		return obj;
		
	}

	@Override
	public Object getOutput(ResultSet results, int index) throws SQLException,
	DataMappingException {
		Object obj = results.getObject(index);
		if (results.wasNull()) {
			return null;
		}
		// This is to convert Object[] into IData format. 
		if (this.javaType.toString().equals("IDATA_ARRAY")) {
			obj = populateTableDataAsIData(obj,true);
		}
		else if (javaType.toString().equals("OBJECT")) // convert the array contents into plain objects
		{
			obj = populateTableData(obj);
		}
		return obj;
	}
	
	/**
	 * Replaces STRUCT and nested Array elements inside the array returned by getArray. Scalar
	 * elements stay as they are, and a value that is not an Array is returned unchanged.
	 */
	public static Object populateTableData(Object obj) throws SQLException {
		if (obj instanceof Array) 
		{
			Array array = (Array) obj;
			obj = array.getArray();
			if(obj != null)
			{
				Object[] arr = (Object[])obj;
				for(int i=0;i<arr.length;i++)
				{
					Object object = arr[i];
					if (object instanceof STRUCT)
					{
						arr[i] = OracleStructType.populateObjectArray((STRUCT)object);	
					}
					else if(object instanceof Array) // If it is more levels of arrays 
					{
						arr[i] = populateTableData(object);
					}
				}
			}
		}
		return obj;
	}
	
	/**
	 * Converts Object type Array into IData[] format.
	 * @param obj Object type Array
	 * @return IData[]
	 * @throws SQLException
	 */
	public static Object populateTableDataAsIData(Object obj, boolean validate) throws SQLException {
		// The validate flag applies only at the top level, because nested levels always recurse
		// with true.
		if (obj instanceof Array) {
			Array array = (Array) obj;
			obj = array.getArray();
			if(obj != null){
				Object[] arr = (Object[])obj;
				for(int i=0;i<arr.length;i++)
				{
					Object object = arr[i];
					if (object instanceof STRUCT)
					{
						arr[i] = OracleStructType.populateIData((STRUCT)object);
					}
					else if(object instanceof Array) // If it is more levels of arrays 
					{
						arr[i] = populateTableDataAsIData(object,true);
					}
					else 
					{
						// Null elements pass even when validating, so a collection with empty
						// slots still converts.
						if(validate && (null != object))
						{
							throw new IllegalArgumentException("Output type IDATA_ARRAY is supported only for Array of User Defined type.");
						}
					}
				}
			}
		}
		return obj;
	}

}
