/*
 * Tests the Oracle LOB, XML, fixed CHAR and cursor mappings, mostly by writing a value through a
 * mapping on H2 in Oracle mode and reading the row back. Each test opens a fresh private in-memory
 * database with table T and closes it afterwards. Columns B, C, X and F hold BLOB, CLOB,
 * CLOB-stored XML and CHAR(5) values, keyed by ID. Where behaviour needs Oracle's own classes
 * (temporary LOBs, setFixedCHAR, cursors), those objects are Mockito mocks. insert and select
 * build their SQL around one column, so each call touches one value.
 */
package com.wm.adapter.wmjdbc.config.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.JDBCType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/**
 * The LOB, XML, fixed CHAR and cursor mappings; plain JDBC on H2 in Oracle mode, Oracle's own classes mocked.
 */
class OracleTypesTest
{
	private Connection con;

	@BeforeEach
	void open() throws Exception
	{
		// The unnamed mem database lives only as long as this connection, so closing it after each
		// test leaves no rows behind.
		con = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle");
		con.createStatement().execute("CREATE TABLE T (ID INT, B BLOB, C CLOB, X CLOB, F CHAR(5))");
	}

	@AfterEach
	void close() throws Exception
	{
		con.close();
	}

	/**
	 * id and column go into the SQL text; the setter fills the single parameter at index 1.
	 */
	private void insert(int id, String column, JDBCTypeSetter setter) throws Exception
	{
		PreparedStatement ps = con.prepareStatement("INSERT INTO T (ID, " + column + ") VALUES (" + id + ", ?)");
		setter.set(ps);
		ps.executeUpdate();
	}

	private ResultSet select(int id, String column) throws Exception
	{
		ResultSet rs = con.createStatement().executeQuery("SELECT " + column + " FROM T WHERE ID = " + id);
		// The result of next is not checked, so callers select only ids they inserted and read
		// column 1 at once.
		rs.next();
		return rs;
	}

	/**
	 * Unlike Consumer, this lets a lambda throw the checked exceptions of setInput.
	 */
	interface JDBCTypeSetter
	{
		void set(PreparedStatement ps) throws Exception;
	}

	@Test
	void blobWrittenAndReadBack() throws Exception
	{
		OracleBlobType bytes = new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array"));
		OracleBlobType stream = new OracleBlobType("BLOB", Types.BLOB, new JAVAType("InputStream"));
		// The byte-array mapping is expected to round-trip {1, 2, 3}, and the InputStream mapping
		// to read back a stream of the bytes it wrote. A STRING java type on a BLOB is expected to
		// throw DataMappingException.
		insert(1, "B", ps -> bytes.setInput(ps, 1, new byte[] {1, 2, 3}));
		insert(2, "B", ps -> stream.setInput(ps, 1, new ByteArrayInputStream(new byte[] {4, 5})));

		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) bytes.getOutput(select(1, "B"), 1));
		assertArrayEquals(new byte[] {4, 5}, ((InputStream) stream.getOutput(select(2, "B"), 1)).readAllBytes());
		assertThrows(DataMappingException.class,
				() -> new OracleBlobType("BLOB", Types.BLOB, new JAVAType("STRING")).getOutput(select(1, "B"), 1));
	}

	@Test
	void blobStreamGoesIntoTemporaryOracleBlob() throws Exception
	{
		BLOB temp = mock(BLOB.class);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		when(temp.getBinaryOutputStream()).thenReturn(written);
		PreparedStatement ps = mock(PreparedStatement.class);
		// The static mock is open only around setInput, so only that call gets the temporary BLOB.
		// Bytes {7, 8} are expected in its output stream, and the BLOB itself in setBlob.
		try (MockedStatic<BLOB> blob = mockStatic(BLOB.class))
		{
			blob.when(() -> BLOB.createTemporary(any(), eq(true), eq(BLOB.DURATION_SESSION))).thenReturn(temp);
			new OracleBlobType("BLOB", Types.BLOB, new JAVAType("InputStream"))
					.setInput(ps, 1, new ByteArrayInputStream(new byte[] {7, 8}));
		}
		assertArrayEquals(new byte[] {7, 8}, written.toByteArray());
		verify(ps).setBlob(1, temp);
	}

	@Test
	void nullIsSetAsSqlNullOfItsType() throws Exception
	{
		PreparedStatement ps = mock(PreparedStatement.class);
		// Without a native type, null becomes setNull(index, code); with PERSON_T set, the
		// three-argument form carries the type name.
		new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array")).checkNullAndSetInput(ps, 1, null);
		verify(ps).setNull(1, Types.BLOB);
		JDBCType ref = new JDBCType("REF", Types.REF, new JAVAType("OBJECT"));
		ref.setNativeSqlType("PERSON_T");
		ref.checkNullAndSetInput(ps, 2, null);
		verify(ps).setNull(2, Types.REF, "PERSON_T");
	}

	@Test
	void clobWrittenAndReadBack() throws Exception
	{
		// Row 1 is written as a STRING, row 2 from a Reader and row 3 as SQL NULL; they are read
		// back as a Reader, a Clob and null.
		insert(1, "C", ps -> new OracleClobType("CLOB", Types.CLOB, new JAVAType("STRING")).setInput(ps, 1, "text"));
		insert(2, "C", ps -> new OracleClobType("CLOB", Types.CLOB, new JAVAType("Reader")).setInput(ps, 1, new StringReader("more")));
		insert(3, "C", ps -> ps.setNull(1, Types.CLOB));

		OracleClobType reader = new OracleClobType("CLOB", Types.CLOB, new JAVAType("Reader"));
		// Four chars is the length of "text"; a single read call is relied on to fill the buffer.
		char[] text = new char[4];
		((Reader) reader.getOutput(select(1, "C"), 1)).read(text);
		assertEquals("text", new String(text));
		OracleClobType clob = new OracleClobType("CLOB", Types.CLOB, new JAVAType("CLOB"));
		assertEquals("more", ((Clob) clob.getOutput(select(2, "C"), 1)).getSubString(1, 4));
		assertNull(clob.getOutput(select(3, "C"), 1));
	}

	@Test
	void temporaryOracleClobIsFreedOnceRead() throws Exception
	{
		CLOB temp = mock(CLOB.class);
		// The CLOB reports itself temporary with length 2. Reading it as STRING is expected to
		// return getSubString(1, 2) and then call freeTemporary.
		when(temp.isTemporary()).thenReturn(true);
		when(temp.length()).thenReturn(2L);
		when(temp.getSubString(1, 2)).thenReturn("hi");
		CallableStatement cs = mock(CallableStatement.class);
		when(cs.getClob(1)).thenReturn(temp);

		assertEquals("hi", new OracleClobType("CLOB", Types.CLOB, new JAVAType("STRING")).getOutput(cs, 1));
		verify(temp).freeTemporary();
	}

	@Test
	void sqlXmlAsString() throws Exception
	{
		OracleSQLXMLType xml = new OracleSQLXMLType("XMLTYPE", Types.SQLXML, new JAVAType("STRING"));
		// XML goes in and comes out as the same String; with a byte-array java type, input is
		// expected to be refused.
		insert(1, "X", ps -> xml.setInput(ps, 1, "<a>1</a>"));
		assertEquals("<a>1</a>", xml.getOutput(select(1, "X"), 1));
		assertThrows(DataMappingException.class, () -> new OracleSQLXMLType("XMLTYPE", Types.SQLXML,
				new JAVAType("byte array")).setInput(con.prepareStatement("INSERT INTO T (X) VALUES (?)"), 1, "<a/>"));
	}

	@Test
	void fixedCharAsString() throws Exception
	{
		OracleFixedCharType fixed = new OracleFixedCharType("CHAR", Types.CHAR, new JAVAType("STRING"));
		OraclePreparedStatement ops = mock(OraclePreparedStatement.class);
		// Input is expected to go through OraclePreparedStatement.setFixedCHAR. CHAR(5) pads "ab"
		// to five characters, and the output keeps that padding from both a ResultSet and a
		// CallableStatement.
		fixed.setInput(ops, 1, "ab");
		verify(ops).setFixedCHAR(1, "ab");

		insert(1, "F", ps -> ps.setString(1, "ab"));
		assertEquals("ab   ", fixed.getOutput(select(1, "F"), 1));
		CallableStatement cs = mock(CallableStatement.class);
		when(cs.getString(1)).thenReturn("cd   ");
		assertEquals("cd   ", fixed.getOutput(cs, 1));
	}

	@Test
	void fixedCharOfAnotherJavaTypeIsRefused() throws Exception
	{
		// With a java type of OBJECT, both input and output are expected to throw
		// DataMappingException.
		OracleFixedCharType fixed = new OracleFixedCharType("CHAR", Types.CHAR, new JAVAType("OBJECT"));
		insert(1, "F", ps -> ps.setString(1, "ab"));
		assertThrows(DataMappingException.class, () -> fixed.setInput(mock(OraclePreparedStatement.class), 1, "ab"));
		assertThrows(DataMappingException.class, () -> fixed.getOutput(select(1, "F"), 1));
	}

	@Test
	void cursorRowsWithNestedCursor() throws Exception
	{
		// The outer cursor is a mock with one row: ID 7, and a KIDS column of type CURSOR whose
		// value is a real H2 result set with one row NAME = 'x'.
		ResultSet inner = con.createStatement().executeQuery("SELECT 'x' AS NAME");
		ResultSet outer = mock(ResultSet.class);
		ResultSetMetaData meta = mock(ResultSetMetaData.class);
		when(outer.getMetaData()).thenReturn(meta);
		when(meta.getColumnCount()).thenReturn(2);
		when(meta.getColumnName(1)).thenReturn("ID");
		when(meta.getColumnType(1)).thenReturn(Types.INTEGER);
		when(meta.getColumnName(2)).thenReturn("KIDS");
		when(meta.getColumnType(2)).thenReturn(OracleTypes.CURSOR);
		// next answers true then false, so exactly one row is read.
		when(outer.next()).thenReturn(true, false);
		when(outer.getObject("ID")).thenReturn(7);
		when(outer.getObject("KIDS")).thenReturn(inner);
		ResultSet results = mock(ResultSet.class);
		when(results.getObject(1)).thenReturn(outer);

		// Expected: one IData per row with keys in column order, the nested cursor turned in place
		// into an IData[], and the inner result set closed once read.
		IData[] rows = (IData[]) new OracleCursorType("CURSOR", OracleTypes.CURSOR, new JAVAType("IDATA_ARRAY"))
				.getOutput(results, 1);
		assertEquals(1, rows.length);
		IDataCursor row = rows[0].getCursor();
		assertTrue(row.first());
		assertEquals("ID", row.getKey());
		assertEquals(7, row.getValue());
		assertTrue(row.next());
		assertEquals("KIDS", row.getKey());
		IDataCursor kid = ((IData[]) row.getValue())[0].getCursor();
		kid.first();
		assertEquals("x", kid.getValue());
		assertFalse(row.next());
		assertTrue(inner.isClosed());
	}
}
