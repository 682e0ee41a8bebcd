/*
 * Turns a cursor returned in a result column into an array of IData, one per row, with each field
 * keyed by its column name. Columns whose SQL type equals this type's code are read as nested
 * cursors and converted the same way, recursively. Each cursor is closed once its rows are read,
 * even if reading fails.
 */
package com.wm.adapter.wmjdbc.config.impl;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class OracleCursorType extends JDBCType {
	public OracleCursorType(String name, int code, JAVAType javaType) {
		super(name, code, javaType);
	}

	/**
	 * Gets the cursor from the ResultSet and converts its rows into
	 * an IData array.
	 * 
	 * @param results
	 *            ResultSet to get data.
	 * @param index
	 *            Index for the results.
	 * @return IData[] with one entry per cursor row.
	 */
	@Override
	public Object getOutput(ResultSet results, int index) throws SQLException, DataMappingException {
		ResultSet rs =(ResultSet)results.getObject(index);
		return processNestedCursor(rs);
	}

	IData[] processNestedCursor(ResultSet rset) throws SQLException {
		try {
			ResultSetMetaData rsmd = rset.getMetaData();

			List<IData> resultV = new LinkedList<IData>();

			int numberOfColumns = rsmd.getColumnCount();
			while (rset.next()) {
				IData row = IDataFactory.create();
				IDataCursor idcRow = row.getCursor(); 
				idcRow.first();
				for (int i = 1; i <= numberOfColumns; i++) {
					String fieldName = rsmd.getColumnName(i);
					int fieldType = rsmd.getColumnType(i);

					// Nested cursor columns are detected by matching this type's own code, so
					// recursion follows whatever nesting depth the data has.
					if (code == fieldType) {
						idcRow.insertAfter(fieldName, processNestedCursor((ResultSet) rset.getObject(fieldName)));
					}
					else {
						idcRow.insertAfter(fieldName, rset.getObject(fieldName));
					}
				}
				resultV.add(row);
			}

			// A cursor with no rows yields an empty array, not null.
			return resultV.toArray(new IData[0]);
		}
		finally 
		{
			if (rset != null) 
			{
				rset.close();
			}
		}
	}

}
