/*
 * Tests OracleStructType and OracleArrayType against mocked Oracle descriptors, STRUCT and ARRAY;
 * only one test uses a database, H2. Before each test, static mocks of StructDescriptor and
 * ArrayDescriptor answer createDescriptor for six type names. Construction mocks record the
 * constructor arguments of every STRUCT and ARRAY built into the shared map built. Tests read
 * those arguments back through contents, nesting the calls to follow structs inside arrays inside
 * structs. The mocks opened in mockOracle must be closed in closeMocks, because Mockito refuses a
 * second static mock of the same class on a thread while the first is open.
 */
package com.wm.adapter.wmjdbc.config.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.wm.adapter.wmjdbc.config.DataMappingException;
import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adk.cci.record.WmRecord;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

/**
 * STRUCT and ARRAY mappings. With no Oracle server here, Oracle's descriptors, STRUCT and ARRAY are mocked:
 * PERSON_T (NAME, ADDR of ADDR_T (CITY), PHONES of PHONES_T), PHONES_T a collection of PHONE_T (NUM),
 * NUMS_T a collection of NUMBER and MATRIX_T a collection of PHONES_T.
 */
class OracleStructArrayTypeTest
{
	/**
	 * Keyed by the mocked STRUCT or ARRAY object itself, holding the argument list of the
	 * constructor call that made it.
	 */
	private final Map<Object, List<?>> built = new HashMap<>();
	private MockedStatic<StructDescriptor> structDescriptors;
	private MockedStatic<ArrayDescriptor> arrayDescriptors;
	private MockedConstruction<STRUCT> structs;
	private MockedConstruction<ARRAY> arrays;
	/**
	 * JUnit makes a new test instance for each test method by default, so each test starts with a
	 * fresh mock and its verifications see only that test's calls.
	 */
	private final PreparedStatement ps = mock(PreparedStatement.class);

	@BeforeEach
	void mockOracle() throws Exception
	{
		structDescriptors = mockStatic(StructDescriptor.class);
		arrayDescriptors = mockStatic(ArrayDescriptor.class);
		// contents takes index 2 of the list stored here, so the third constructor argument is
		// read as the array of attributes or elements.
		structs = mockConstruction(STRUCT.class, (struct, context) -> built.put(struct, context.arguments()));
		arrays = mockConstruction(ARRAY.class, (array, context) -> built.put(array, context.arguments()));
		// Columns are given as triples of name, java.sql.Types code and type name. PERSON_T nests
		// the struct ADDR_T and the collection PHONES_T, so one person input exercises both kinds
		// of nesting.
		structType("PERSON_T", "NAME", Types.VARCHAR, "VARCHAR2", "ADDR", Types.STRUCT, "ADDR_T", "PHONES", Types.ARRAY, "PHONES_T");
		structType("ADDR_T", "CITY", Types.VARCHAR, "VARCHAR2");
		structType("PHONE_T", "NUM", Types.VARCHAR, "VARCHAR2");
		// PHONES_T holds structs, NUMS_T plain numbers, and MATRIX_T holds PHONES_T collections,
		// making an array of arrays of structs.
		arrayType("PHONES_T", Types.STRUCT, "PHONE_T");
		arrayType("NUMS_T", Types.NUMERIC, "NUMBER");
		arrayType("MATRIX_T", Types.ARRAY, "PHONES_T");
	}

	@AfterEach
	void closeMocks()
	{
		structDescriptors.close();
		arrayDescriptors.close();
		structs.close();
		arrays.close();
	}

	/**
	 * Builds a descriptor from flat triples. With 9 values, getLength answers 3 and column i reads
	 * indices 3i-3 to 3i-1, so column 2 takes entries 3, 4 and 5. The descriptor is returned so
	 * that a test can hand it to a STRUCT mock of its own.
	 */
	private StructDescriptor structType(String name, Object... columns) throws Exception
	{
		StructDescriptor descriptor = mock(StructDescriptor.class);
		ResultSetMetaData meta = mock(ResultSetMetaData.class);
		when(descriptor.getLength()).thenReturn(columns.length / 3);
		when(descriptor.getMetaData()).thenReturn(meta);
		for (int i = 1; i <= columns.length / 3; i++)
		{
			when(meta.getColumnName(i)).thenReturn((String) columns[3 * i - 3]);
			when(meta.getColumnType(i)).thenReturn((Integer) columns[3 * i - 2]);
			when(meta.getColumnTypeName(i)).thenReturn((String) columns[3 * i - 1]);
		}
		// eq(name) with any() matches the given name whatever connection is passed, including
		// null, as the direct calls in the tests pass.
		structDescriptors.when(() -> StructDescriptor.createDescriptor(eq(name), any())).thenReturn(descriptor);
		return descriptor;
	}

	private void arrayType(String name, int baseType, String baseName) throws Exception
	{
		ArrayDescriptor descriptor = mock(ArrayDescriptor.class);
		when(descriptor.getBaseType()).thenReturn(baseType);
		when(descriptor.getBaseName()).thenReturn(baseName);
		arrayDescriptors.when(() -> ArrayDescriptor.createDescriptor(eq(name), any())).thenReturn(descriptor);
	}

	/**
	 * Takes alternating keys and values. Through IDataUtil.put, a new key is appended after the
	 * last pair and a repeated key replaces the earlier value.
	 */
	private static IData document(Object... pairs)
	{
		IData document = IDataFactory.create();
		for (int i = 0; i < pairs.length; i += 2)
		{
			IDataUtil.put(document.getCursor(), (String) pairs[i], pairs[i + 1]);
		}
		return document;
	}

	/** The attributes or elements that the STRUCT or ARRAY was built with. */
	private Object[] contents(Object built)
	{
		// Only values built while the construction mocks are open have an entry; for any other
		// value, get returns null and the call fails.
		return (Object[]) this.built.get(built).get(2);
	}

	/**
	 * setArray is verified with atLeastOnce because one test sets several arrays on the same index
	 * of ps. getValue returns the last capture, which is the array just set.
	 */
	private Object setArray(String javaType, String nativeSqlType, Object value) throws Exception
	{
		OracleArrayType type = new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType(javaType));
		type.setNativeSqlType(nativeSqlType);
		type.setInput(ps, 1, value);
		ArgumentCaptor<Array> array = ArgumentCaptor.forClass(Array.class);
		verify(ps, atLeastOnce()).setArray(eq(1), array.capture());
		return array.getValue();
	}

	@Test
	void structInput() throws Exception
	{
		OracleStructType type = new OracleStructType("STRUCT", Types.STRUCT, new JAVAType("IDATA"));
		type.setNativeSqlType("PERSON_T");
		// The document lists PHONES first, yet attribute 0 is expected to be NAME: attributes
		// follow the descriptor's columns NAME, ADDR, PHONES, giving "Ann", a STRUCT of "Rome",
		// and an ARRAY of one STRUCT of "555".
		type.setInput(ps, 1, document("PHONES", new IData[] {document("NUM", "555")}, "NAME", "Ann", "ADDR", document("CITY", "Rome")));
		ArgumentCaptor<Object> struct = ArgumentCaptor.forClass(Object.class);
		verify(ps).setObject(eq(1), struct.capture());
		Object[] person = contents(struct.getValue());
		assertEquals("Ann", person[0]);
		assertArrayEquals(new Object[] {"Rome"}, contents(person[1]));
		assertArrayEquals(new Object[] {"555"}, contents(contents(person[2])[0]));

		// With java type OBJECT, the value is an Object[] of attributes in column order.
		OracleStructType objects = new OracleStructType("STRUCT", Types.STRUCT, new JAVAType("OBJECT"));
		objects.setNativeSqlType("ADDR_T");
		objects.setInput(ps, 2, new Object[] {"Oslo"});
		verify(ps).setObject(eq(2), struct.capture());
		assertArrayEquals(new Object[] {"Oslo"}, contents(struct.getValue()));

		STRUCT given = mock(STRUCT.class);
		OracleStructType asIs = new OracleStructType("STRUCT", Types.STRUCT, new JAVAType("STRUCT"));
		asIs.setNativeSqlType("ADDR_T");
		asIs.setInput(ps, 3, given);
		verify(ps).setObject(3, given);
		// No native type is set here, and setObject(4, null) is expected. The never() check below
		// covers the whole test, including the refused STRING case.
		new OracleStructType("STRUCT", Types.STRUCT, new JAVAType("IDATA")).checkNullAndSetInput(ps, 4, null);
		verify(ps).setObject(4, null);
		OracleStructType other = new OracleStructType("STRUCT", Types.STRUCT, new JAVAType("STRING"));
		other.setNativeSqlType("ADDR_T");
		assertThrows(DataMappingException.class, () -> other.setInput(ps, 5, "x"));
		verify(ps, never()).setNull(anyInt(), anyInt());
	}

	@Test
	void structOutput() throws Exception
	{
		// The ADDR_T descriptor from mockOracle is fetched through the mocked static call, so the
		// nested STRUCT resolves its columns like any other.
		StructDescriptor addrType = StructDescriptor.createDescriptor("ADDR_T", null);
		STRUCT addr = mock(STRUCT.class);
		when(addr.getDescriptor()).thenReturn(addrType);
		when(addr.getAttributes()).thenReturn(new Object[] {"Rome"});
		StructDescriptor personType = structType("P_T", "NAME", Types.VARCHAR, "VARCHAR2", "ADDR", Types.STRUCT, "ADDR_T");
		STRUCT person = mock(STRUCT.class);
		when(person.getDescriptor()).thenReturn(personType);
		when(person.getAttributes()).thenReturn(new Object[] {"Ann", addr});
		CallableStatement cs = mock(CallableStatement.class);
		when(cs.getObject(1)).thenReturn(person);
		ResultSet rs = mock(ResultSet.class);
		when(rs.getObject(1)).thenReturn(person);

		// The IDATA output is expected to key attributes by column name and turn the nested STRUCT
		// into a nested IData. The OBJECT output below gives nested Object[] arrays instead.
		IData read = (IData) new OracleStructType("STRUCT", Types.STRUCT, new JAVAType("IDATA")).getOutput(cs, 1);
		assertEquals("Ann", IDataUtil.get(read.getCursor(), "NAME"));
		assertEquals("Rome", IDataUtil.get(IDataUtil.getIData(read.getCursor(), "ADDR").getCursor(), "CITY"));
		OracleStructType objects = new OracleStructType("STRUCT", Types.STRUCT, new JAVAType("OBJECT"));
		assertArrayEquals(new Object[] {"Ann", new Object[] {"Rome"}}, (Object[]) objects.getOutput(rs, 1));
		// getObject still returns person, so the null result is expected to come from wasNull
		// alone.
		when(rs.wasNull()).thenReturn(true);
		assertNull(objects.getOutput(rs, 1));
	}

	@Test
	void arrayInputWithNativeType() throws Exception
	{
		Object[] numbers = {1, 2};
		// For NUMS_T, whose base type is NUMERIC, the very Object[] given is expected as the
		// elements. For PHONES_T, each inner Object[] becomes a STRUCT; for MATRIX_T, each becomes
		// a PHONES_T ARRAY of STRUCTs, three levels deep.
		assertSame(numbers, contents(setArray("OBJECT", "NUMS_T", numbers)));
		Object phones = setArray("OBJECT", "PHONES_T", new Object[] {new Object[] {"555"}});
		assertArrayEquals(new Object[] {"555"}, contents(contents(phones)[0]));
		Object matrix = setArray("OBJECT", "MATRIX_T", new Object[] {new Object[] {new Object[] {"555"}}});
		assertArrayEquals(new Object[] {"555"}, contents(contents(contents(matrix)[0])[0]));

		IData[] list = {document("NUM", "556")};
		assertArrayEquals(new Object[] {"556"}, contents(contents(setArray("IDATA_ARRAY", "PHONES_T", list))[0]));
		// The WmRecord's IData holds the same array under key list and is expected to build the
		// same STRUCT as the bare IData[].
		WmRecord record = () -> document("list", list);
		assertArrayEquals(new Object[] {"556"}, contents(contents(setArray("IDATA_ARRAY", "PHONES_T", record))[0]));
		Object nested = setArray("IDATA_ARRAY", "MATRIX_T", new Object[] {list});
		assertArrayEquals(new Object[] {"556"}, contents(contents(contents(nested)[0])[0]));

		// IDATA_ARRAY over a collection of NUMBER is expected to throw IllegalArgumentException;
		// with no native type, DataMappingException.
		assertThrows(IllegalArgumentException.class, () -> setArray("IDATA_ARRAY", "NUMS_T", numbers));
		assertThrows(DataMappingException.class, () -> setArray("IDATA_ARRAY", null, list));
	}

	@Test
	void arrayWithoutNativeTypeThroughH2() throws Exception
	{
		// No native type is set, so no descriptor is involved; an unnamed mem URL gives an
		// in-memory database private to this connection.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:;MODE=Oracle"))
		{
			con.createStatement().execute("CREATE TABLE T (ID INT, A INTEGER ARRAY)");
			OracleArrayType type = new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("OBJECT"));
			PreparedStatement insert = con.prepareStatement("INSERT INTO T VALUES (?, ?)");
			insert.setInt(1, 1);
			type.setInput(insert, 2, new Object[] {1, 2});
			insert.executeUpdate();
			insert.setInt(1, 2);
			type.checkNullAndSetInput(insert, 2, null);
			insert.executeUpdate();
			ResultSet rs = con.createStatement().executeQuery("SELECT A FROM T ORDER BY ID");
			rs.next();
			assertArrayEquals(new Object[] {1, 2}, (Object[]) type.getOutput(rs, 1));
			OracleArrayType asIData = new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("IDATA_ARRAY"));
			// The row's elements are integers rather than STRUCTs, and reading them as IDATA_ARRAY
			// is expected to throw IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> asIData.getOutput(rs, 1));
			rs.next();
			// Row 2 was set through checkNullAndSetInput with null and is expected to read back as
			// null.
			assertNull(type.getOutput(rs, 1));
		}
	}

	@Test
	void arrayOfStructsOutputAsIData() throws Exception
	{
		// The STRUCT's descriptor is the PHONE_T mock, so its single attribute is expected under
		// key NUM in the IData.
		StructDescriptor phoneType = StructDescriptor.createDescriptor("PHONE_T", null);
		STRUCT phone = mock(STRUCT.class);
		when(phone.getDescriptor()).thenReturn(phoneType);
		when(phone.getAttributes()).thenReturn(new Object[] {"555"});
		Array array = mock(Array.class);
		when(array.getArray()).thenReturn(new Object[] {phone});
		CallableStatement cs = mock(CallableStatement.class);
		when(cs.getObject(1)).thenReturn(array);

		Object[] read = (Object[]) new OracleArrayType("ARRAY", Types.ARRAY, new JAVAType("IDATA_ARRAY")).getOutput(cs, 1);
		assertEquals("555", IDataUtil.get(((IData) read[0]).getCursor(), "NUM"));
	}
}
