/*
 * Writes a BLOB and a CLOB through the Oracle mappings on a real database named by the arguments,
 * then reads both back. It creates its own table and drops it at the end. The text goes in as a
 * STRING and comes out as a Reader, copied into a StringWriter. The bytes are the text's UTF-8
 * form, so the printed byte count exceeds the character count for non-ASCII text. The DROP runs
 * only when every earlier step succeeds.
 */
package com.wm.adapter.wmjdbc.example;

import com.wm.adapter.wmjdbc.config.JAVAType;
import com.wm.adapter.wmjdbc.config.impl.OracleBlobType;
import com.wm.adapter.wmjdbc.config.impl.OracleClobType;

import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

/**
 * The caller's part, in short: writes a BLOB and a CLOB through the Oracle type mappings and reads them back.
 */
public class OracleLobExample
{
	/**
	 * @param args URL USER PASSWORD TEXT; the bytes written are the text's UTF-8 form.
	 */
	public static void main(String[] args) throws Exception
	{
		try (Connection con = DriverManager.getConnection(args[0], args[1], args[2]))
		{
			Statement statement = con.createStatement();
			statement.execute("CREATE TABLE WM_LOB_EXAMPLE (ID NUMBER, DATA BLOB, TEXT CLOB)");
			OracleBlobType bytes = new OracleBlobType("BLOB", Types.BLOB, new JAVAType("byte array"));
			OracleClobType textIn = new OracleClobType("CLOB", Types.CLOB, new JAVAType("STRING"));
			OracleClobType textOut = new OracleClobType("CLOB", Types.CLOB, new JAVAType("Reader"));

			PreparedStatement insert = con.prepareStatement("INSERT INTO WM_LOB_EXAMPLE VALUES (1, ?, ?)");
			// Parameter 1 fills DATA and parameter 2 fills TEXT, after the literal ID 1 in the
			// VALUES list.
			bytes.setInput(insert, 1, args[3].getBytes(StandardCharsets.UTF_8));
			textIn.setInput(insert, 2, args[3]);
			insert.executeUpdate();

			ResultSet results = statement.executeQuery("SELECT DATA, TEXT FROM WM_LOB_EXAMPLE WHERE ID = 1");
			results.next();
			byte[] data = (byte[]) bytes.getOutput(results, 1);
			StringWriter text = new StringWriter();
			((Reader) textOut.getOutput(results, 2)).transferTo(text);
			// Both columns are fully read before the result set is closed, since the Reader comes
			// from its row.
			results.close();
			System.out.println(data.length + " bytes read back, text read back: " + text);

			statement.execute("DROP TABLE WM_LOB_EXAMPLE");
		}
	}
}
