/*
 * Converts Oracle object-type (STRUCT) values between JDBC and two caller-side forms: an IData
 * keyed by attribute name, or an Object[] ordered by attribute position. On input, setInput
 * chooses the conversion from the configured Java type and resolves the struct's descriptor by its
 * native type name on the statement's own connection. Nested STRUCT attributes recurse, and ARRAY
 * attributes are handed to OracleArrayType. On output, both getOutput overloads read the value,
 * return null on SQL NULL, and rebuild IData or Object[] using the same recursion.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * OracleStructType class, used as one of the JDBCType
 */

public class OracleStructType extends JDBCType
{
	/**
	 * OracleStructType constructor that creates JDBCType
	 */
	public OracleStructType(String pName, int pType, JAVAType pJavaType)
	{
		super(pName, pType, pJavaType);
	}


	/**
	 * Method to set this object on PreparedStatement; null values are passed on to setInput as they are
	 * @see JDBCType#setInput
	 */
	public void checkNullAndSetInput(PreparedStatement pstmt, int paramIndex, Object value) 
			throws SQLException, DataMappingException, IOException
	{
		// No null check is done here. A null value reaches setInput, and for OBJECT or IDATA types
		// it becomes a STRUCT built with a null attribute array.
		setInput(pstmt, paramIndex, value);
	}


	/**
	 * Method to set this object on PreparedStatement
	 * @see JDBCType#setInput
	 */
	public void setInput(PreparedStatement pstmt, int paramIndex, Object value) 
			throws SQLException, DataMappingException, IOException
	{
		// The connection is needed so descriptors can be looked up by type name for this struct
		// and every nested struct or array.
		Connection con = pstmt.getConnection();

		// Without a native type name no descriptor can be created, so the value is passed to the
		// driver unchanged.
		if(null == nativeSqlType)
		{
			pstmt.setObject(paramIndex, value);
		}
		else if(javaType.toString().equals("OBJECT") )
		{
			 STRUCT structObj = populateStruct(nativeSqlType, value, con);
			 pstmt.setObject(paramIndex, structObj );
		}
		else if(javaType.toString().equals("IDATA") )
		{
			 STRUCT structObj = populateStructFromIData(nativeSqlType, (IData)value, con);
			 pstmt.setObject(paramIndex, structObj );
		}
		else if(javaType.toString().equals("STRUCT") )
		{
			// A caller that already holds a STRUCT needs no conversion.
			pstmt.setObject(paramIndex, value);
		}
		else
		{
			// Any other configured Java type cannot be mapped to a struct and is rejected.
			throw new DataMappingException(338);
		}
	}

	/**
	 * Fills each attribute by looking up its column name as a key in the IData, so key order in
	 * the IData does not matter. A null IData leaves args null.
	 */
	public static STRUCT populateStructFromIData(String nativeSqlType,
			IData value, Connection con) throws SQLException
	{
		StructDescriptor des = StructDescriptor.createDescriptor(nativeSqlType, con);
		Object[] args = null;

		if(null != value)
		{
			ResultSetMetaData metaData = des.getMetaData();
			int length = des.getLength();
			IDataCursor cursor = value.getCursor();

			args = new Object[length];
			// Descriptor metadata columns are 1-based while args is 0-based, hence i-1. For a type
			// with 3 attributes, columns 1..3 fill args[0..2].
			for(int i=1; i<=length; i++)
			{
				int fieldType = metaData.getColumnType(i);
				if(fieldType == OracleTypes.STRUCT)
				{
					IData input = IDataUtil.getIData(cursor, metaData.getColumnName(i));
					args[i-1] = populateStructFromIData( metaData.getColumnTypeName(i), input, con);
				}
				else if(fieldType == OracleTypes.ARRAY)
				{
					String colName = metaData.getColumnName(i);
					String colTypeName = metaData.getColumnTypeName(i);
					ArrayDescriptor arrDes = ArrayDescriptor.createDescriptor(colTypeName, con);
					int baseType = arrDes.getBaseType();
					// Object-typed collections need each IData element turned into a STRUCT.
					// Arrays of other base types take the IData value as stored.
					if(baseType == OracleTypes.STRUCT)
					{
						IData[] input = IDataUtil.getIDataArray(cursor, colName);
						args[i-1] = OracleArrayType.createArrayFromIData(input, con, arrDes);
					}
					else
					{
						args[i-1] = IDataUtil.get(cursor, colName);
					}
				}
				else
				{
					args[i-1] = IDataUtil.get(cursor, metaData.getColumnName(i));
				}
			}
		}
		return new STRUCT(des , con, args);
	}

	/**
	 * Matching is positional, so value must be an Object[] with at least as many entries as the
	 * type has attributes. For a 3-attribute type, input {"A", 5, nested} maps "A" to the first
	 * attribute and recurses on nested if the third attribute is a STRUCT. A shorter array fails
	 * with an index error, and a non-array fails the cast.
	 */
	public static STRUCT populateStruct(String nativeSqlType, Object value,
			Connection con) throws SQLException
	{
		StructDescriptor des = StructDescriptor.createDescriptor(nativeSqlType, con);
		Object[] args = null;

		Object[] input;
		if(null != value)
		{
			input  = (Object[]) value;

			ResultSetMetaData metaData = des.getMetaData();
			int length = des.getLength();

			args = new Object[length];
			for(int i=1; i<=length; i++)
			{
				int fieldType = metaData.getColumnType(i);
				if(fieldType == OracleTypes.STRUCT)
				{
					args[i - 1] = populateStruct( metaData.getColumnTypeName(i), input[i-1] , con);
				}
				else if(fieldType == OracleTypes.ARRAY)
				{
					// A new ArrayDescriptor is created for each ARRAY attribute, using that
					// attribute's own type name.
					args[i-1] = OracleArrayType.createArrayFromObject(input[i-1], con, ArrayDescriptor.createDescriptor(metaData.getColumnTypeName(i), con));
				}
				else
				{
					args[i-1] = input[i-1];
				}
			}
		}

		return new STRUCT(des , con, args);
	}


	public Object getOutput(CallableStatement cstmt , int paramIndex) throws SQLException, DataMappingException {

		// wasNull only reports on the value just read, so it must follow getObject.
		Object obj =  cstmt.getObject(paramIndex);
		if(cstmt.wasNull())
		{
			return null;
		}

		// For STRUCT or any other configured type, the driver's object is returned unconverted.
		if(javaType.toString().equals("IDATA"))
		{
			obj = populateIData((STRUCT)obj);
		}
		else if(javaType.toString().equals("OBJECT"))
		{
			obj = populateObjectArray((STRUCT)obj);
		}
		return obj;
	}


	@Override
	public Object getOutput(ResultSet results, int columnIndex) throws SQLException, DataMappingException
	{
		Object obj = results.getObject(columnIndex);
		if(results.wasNull())
		{
			return null;
		}

		if(javaType.toString().equals("IDATA"))
		{
			obj = populateIData((STRUCT)obj);
		}
		else if(javaType.toString().equals("OBJECT"))
		{
			obj = populateObjectArray((STRUCT)obj);
		}
		return obj;
	}


	/**
	 * Creates the IData Object for given STRUCT object
	 * @param pStruct SQL STRUCT Object
	 * @return IData object
	 * @throws SQLException
	 */
	public static IData populateIData(STRUCT pStruct) throws SQLException {

		// The descriptor supplies both the attribute count and the names used as IData keys.
		StructDescriptor descriptor = pStruct.getDescriptor();
		int length = descriptor.getLength();

		ResultSetMetaData metaData = descriptor.getMetaData();
		IData iData = IDataFactory.create();
		IDataCursor cursor = iData.getCursor();

		Object[] attributes = pStruct.getAttributes();
		for(int i=1; i<=length ; i++)
		{
			String name = metaData.getColumnName(i);
			int columnType = metaData.getColumnType(i);
			Object value = attributes[i-1];

			// The instanceof check lets a null nested attribute be stored as null instead of
			// failing the cast.
			if((columnType == OracleTypes.STRUCT) && (value instanceof STRUCT) )
			{
				value = populateIData((STRUCT)value);
			}
			else if(columnType == OracleTypes.ARRAY)
			{
				// Collection attributes are turned into IData form by OracleArrayType, whatever
				// their element type.
				value = OracleArrayType.populateTableDataAsIData(value, false);
			}
			IDataUtil.put(cursor, name , value);
		}
		return iData;
	}

	/**
	 * Converts the given STRUCT into an array of its attribute values
	 * @param struct STRUCT
	 * @return Object array of the attributes
	 * @throws SQLException
	 */
	public static Object populateObjectArray(STRUCT struct) throws SQLException {

		StructDescriptor descriptor = struct.getDescriptor();
		int length = descriptor.getLength();

		ResultSetMetaData metaData = descriptor.getMetaData();

		Object[] attributes = struct.getAttributes();

		// The result is sized from the actual attributes, but the loop runs to the descriptor
		// length.
		Object[] val = new Object[attributes.length];

		for(int i=1; i<=length; i++)
		{
			int columnType = metaData.getColumnType(i);
			Object value = attributes[i-1];

			if( (columnType == OracleTypes.STRUCT) && (value instanceof STRUCT))
			{
				value = populateObjectArray((STRUCT)value);
			}
			else if(columnType == OracleTypes.ARRAY)
			{
				// Even in this Object[] form, collection attributes are returned in the IData form
				// that OracleArrayType produces, not as nested Object[].
				value = OracleArrayType.populateTableDataAsIData(value, false);
			}
			val[i-1] = value;
		}
		return val;
	}

}
