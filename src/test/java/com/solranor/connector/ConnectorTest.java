/*
 * Tests the connector against a SolranorStub started once for the class from
 * stubs/stub.properties. Its ports are set to 0 so free ports are used and read back from its
 * listeners. Each test opens its own connection, drives statements through the shared execute
 * helper, and closes them. The tests cover login refusals, TLS name checks, statement types,
 * inserts of every type with nulls, multi-block queries, metadata, typed refusals and redirection
 * to a second listener.
 */
package com.solranor.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connector's jobs through the stand-in server, started on free loopback ports.
 */
class ConnectorTest {
	/**
	 * Filled once before any test with the shared stub's plain and TLS ports.
	 */
	static int port;
	static int portSsl;

	@BeforeAll
	static void startStandIn() throws Exception {
		SolranorStub stub = new SolranorStub(settings());
		// Listener 0 is the plain one and listener 1 the TLS one; port 0 let the system pick them,
		// so they are read back here.
		port = stub.listeners.get(0).getLocalPort();
		portSsl = stub.listeners.get(1).getLocalPort();
	}

	/**
	 * stubs/stub.properties on free ports, with fetch blocks of 3 rows and no second listener pair.
	 */
	static Properties settings() throws Exception {
		Properties settings = new Properties();
		try (Reader in = new FileReader("stubs/stub.properties")) {
			settings.load(in);
		}
		settings.setProperty("port", "0");
		settings.setProperty("portSsl", "0");
		// Three-row fetch blocks make the seven-row query arrive in blocks of 3, 3 and 1.
		settings.setProperty("fetchRows", "3");
		settings.remove("port2");
		return settings;
	}

	static ConnectionHandle connect(int port, boolean useSsl) throws Exception {
		return new ConnectionHandle("127.0.0.1", port, "solranor", "solranor", "master", useSsl, 3).connect();
	}

	/**
	 * Returns the statement still open; callers close it, often with a chained close() after DDL.
	 */
	static StatementHandle execute(ConnectionHandle conn, String sql) throws Exception {
		StatementHandle statement = new StatementHandle(conn, sql);
		statement.prepare();
		statement.execute();
		return statement;
	}

	@Test
	void connectsClosesAndRefusesWrongPasswordOrDatabase() throws Exception {
		connect(port, false).close();
		// A wrong password and an unknown database must each fail with the connectDb prefix and
		// leave no socket behind.
		for (String[] login : new String[][] { { "wrong", "master" }, { "solranor", "nosuchdb" } }) {
			ConnectionHandle conn = new ConnectionHandle("127.0.0.1", port, "solranor", login[0], login[1], false);
			SQLException refused = assertThrows(SQLException.class, conn::connect);
			assertTrue(refused.getMessage().startsWith("connectDb error : "), refused.getMessage());
			assertNull(conn.connectionSolranorJsonHelper.Socket);
		}
	}

	@Test
	void queriesOverTlsOnlyFromTheHostTheCertificateNames() throws Exception {
		ConnectionHandle conn = connect(portSsl, true);
		StatementHandle query = execute(conn, "select 42");
		assertTrue(query.nextRow());
		assertEquals(42, query.getInt(1));
		query.close();
		conn.close();
		// the stand-in's certificate names 127.0.0.1 alone
		ConnectionHandle otherName = new ConnectionHandle("localhost", portSsl, "solranor", "solranor", "master", true);
		// The name check fails during the TLS handshake inside connect, as an SSLException.
		assertThrows(SSLException.class, otherName::connect);
	}

	@Test
	void createTableIsDml() throws Exception {
		ConnectionHandle conn = connect(port, false);
		StatementHandle create = execute(conn, "create table created (i int)");
		// Creating a table reports DML, and the new table then answers a query with no rows.
		assertEquals(StatementHandle.statementType.DML, create.getStatementType());
		create.close();
		StatementHandle query = execute(conn, "select i from created");
		assertFalse(query.nextRow());
		query.close();
		conn.close();
	}

	@Test
	void insertsRowsOfEveryTypeWithNullsAcrossFlushes() throws Exception {
		ConnectionHandle conn = connect(port, false);
		execute(conn, "create table every_type (b boolean, t tinyint, s smallint, i int, l bigint, r real, d double precision,"
				+ " dt date, ts timestamp, c char(3), v varchar(10))").close();
		StatementHandle insert = execute(conn, "insert into every_type values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		assertEquals(StatementHandle.statementType.INSERT, insert.getStatementType());
		// Four full rows, with dates 2024-02-26 to 2024-02-29 and timestamps 23:59:51.125 to
		// 23:59:54.125.
		for (int row = 1; row <= 4; row++) {
			insert.setBoolean(1, row % 2 == 0);
			insert.setByte(2, (byte) (100 + row));
			insert.setShort(3, (short) (-1000 * row));
			insert.setInt(4, row);
			insert.setLong(5, row * 10000000000L);
			insert.setFloat(6, row + 0.5f);
			insert.setDouble(7, row / 8d);
			insert.setDate(8, Date.valueOf("2024-02-2" + (5 + row)));
			insert.setDatetime(9, Timestamp.valueOf("1999-12-31 23:59:5" + row + ".125"));
			insert.setVarchar(10, "ab" + row);
			insert.setNvarchar(11, "\u00e9t\u00e9 " + row);
			insert.nextRow();
		}
		// The fifth row is made null through setNull for the numeric columns and through null
		// arguments for the rest; both ways must mark the cell null.
		for (int col = 1; col <= 7; col++) {
			insert.setNull(col);
		}
		insert.setDate(8, null);
		insert.setDatetime(9, null);
		insert.setVarchar(10, null);
		insert.setNvarchar(11, null);
		insert.nextRow();
		insert.close();

		// nulls first puts the all-null row before rows 1 to 4.
		StatementHandle query = execute(conn, "select * from every_type order by i nulls first");
		assertTrue(query.nextRow());
		for (int col = 1; col <= 11; col++) {
			assertTrue(query.isNull(col));
		}
		// Null dates and strings read back as null rather than as a value.
		assertNull(query.getDate(8));
		assertNull(query.getNvarchar(11));
		for (int row = 1; row <= 4; row++) {
			assertTrue(query.nextRow());
			assertEquals(row % 2 == 0, query.getBoolean(1));
			assertEquals(100 + row, query.getByte(2));
			assertEquals(-1000 * row, query.getShort(3));
			assertEquals(row, query.getInt(4));
			assertEquals(row * 10000000000L, query.getLong(5));
			// Exact equality holds because x.5 and row/8 are exact in binary floating point.
			assertEquals(row + 0.5f, query.getFloat(6));
			assertEquals(row / 8d, query.getDouble(7));
			assertEquals(Date.valueOf("2024-02-2" + (5 + row)), query.getDate(8));
			assertEquals(Timestamp.valueOf("1999-12-31 23:59:5" + row + ".125"), query.getDatetime(9));
			assertEquals("ab" + row, query.getVarchar(10));
			assertEquals("\u00e9t\u00e9 " + row, query.getNvarchar(11));
			assertFalse(query.isNull(4));
		}
		assertFalse(query.nextRow());
		query.close();
		conn.close();
	}

	@Test
	void queriesRowsAcrossFetchBlocksByIndexAndLabel() throws Exception {
		ConnectionHandle conn = connect(port, false);
		execute(conn, "create table named_rows (id bigint, name varchar(10))").close();
		// Ids 3 and 6 get null names, and with three-row blocks the rows arrive as 3, 3 and 1.
		execute(conn, "insert into named_rows select x, case when mod(x, 3) = 0 then null else 'n' || x end"
				+ " from system_range(1, 7)").close();
		StatementHandle query = execute(conn, "select id, name from named_rows order by id");
		assertEquals(StatementHandle.statementType.SELECT, query.getStatementType());
		for (long id = 1; id <= 7; id++) {
			assertTrue(query.nextRow());
			assertEquals(id, query.getLong(1));
			// Labels match regardless of case, so ID, name and Name all resolve.
			assertEquals(id, query.getLong("ID"));
			assertEquals(id % 3 == 0, query.isNull("name"));
			assertEquals(id % 3 == 0 ? null : "n" + id, query.getNvarchar("Name"));
		}
		assertFalse(query.nextRow());
		query.close();
		conn.close();
	}

	@Test
	void describesQueryOutputAndInsertInputColumns() throws Exception {
		ConnectionHandle conn = connect(port, false);
		execute(conn, "create table described (id int not null, code char(4), note varchar(5))").close();
		StatementHandle query = execute(conn, "select id, code, note from described");
		// char(4) reports Varchar(4). varchar(5) reports NVarchar(20), which is 4 bytes a
		// character times 5, and is marked tvc. The not-null id carries no null mark.
		assertArrayEquals(new String[] { "ID Int(4)", "CODE Varchar(4) null", "NOTE NVarchar(20) null tvc" },
				describe(query.getMetadata()));
		query.close();
		// H2 does not report a parameter's nullability, so every input column counts as nullable
		StatementHandle insert = execute(conn, "insert into described values (?, ?, ?)");
		// Input columns carry empty names, hence the leading space.
		assertArrayEquals(new String[] { " Int(4) null", " Varchar(4) null", " NVarchar(20) null tvc" },
				describe(insert.getMetadata()));
		insert.close();
		conn.close();
	}

	static String[] describe(ColumnMetadata[] columns) {
		String[] described = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			ColumnMetadata column = columns[i];
			described[i] = column.name + " " + column.type.tid + "(" + column.type.size + ")" + (column.isNul ? " null" : "")
					+ (column.isTvc ? " tvc" : "");
		}
		return described;
	}

	@Test
	void refusesWrongTypeUnknownLabelAndEarlyMetadata() throws Exception {
		ConnectionHandle conn = connect(port, false);
		execute(conn, "create table refusals (id int, name varchar(10))").close();
		execute(conn, "insert into refusals values (1, 'one')").close();

		StatementHandle early = new StatementHandle(conn, "select id from refusals");
		early.prepare();
		// Metadata exists only after execute, so asking right after prepare must throw.
		assertThrows(SQLException.class, early::getMetadata);
		early.execute();
		early.close();

		StatementHandle insert = execute(conn, "insert into refusals values (?, ?)");
		// Column 2 is varchar(10), read as NVarchar, so both setInt and setVarchar are the wrong
		// setter.
		assertThrows(SQLException.class, () -> insert.setInt(2, 5));
		assertThrows(SQLException.class, () -> insert.setVarchar(2, "two"));
		insert.close();

		StatementHandle query = execute(conn, "select id, name from refusals");
		assertTrue(query.nextRow());
		// Reads are typed too. getLong on an int column, getVarchar on an NVarchar column and an
		// unknown label all throw, while getInt by label works.
		assertThrows(SQLException.class, () -> query.getLong(1));
		assertThrows(SQLException.class, () -> query.getVarchar("name"));
		assertThrows(SQLException.class, () -> query.getInt("nosuch"));
		assertEquals(1, query.getInt("id"));
		query.close();
		conn.close();
	}

	@Test
	void redirectsAStatementToTheSecondListenerPlainAndOverTls() throws Exception {
		Properties settings = settings();
		// Adding port2 and portSsl2 gives this separate stub a second listener pair to redirect
		// to.
		settings.setProperty("port2", "0");
		settings.setProperty("portSsl2", "0");
		SolranorStub stub = new SolranorStub(settings);
		for (boolean useSsl : new boolean[] { false, true }) {
			ConnectionHandle conn = connect(stub.listeners.get(useSsl ? 1 : 0).getLocalPort(), useSsl);
			StatementHandle redirected = execute(conn, "select x from system_range(1, 4)");
			// This query must be redirected, and the next one on the same connection must run
			// without redirection.
			assertTrue(redirected.reconnect);
			for (long x = 1; x <= 4; x++) {
				assertTrue(redirected.nextRow());
				assertEquals(x, redirected.getLong(1));
			}
			assertFalse(redirected.nextRow());
			redirected.close();
			StatementHandle next = execute(conn, "select 7");
			assertFalse(next.reconnect);
			assertTrue(next.nextRow());
			assertEquals(7, next.getInt(1));
			next.close();
			conn.close();
		}
		ConnectionHandle refused = connect(stub.listeners.get(0).getLocalPort(), false);
		// Changing the password after login must make the next statement fail with SQLException
		// and leave the helper's socket null.
		refused.password = "changed";
		assertThrows(SQLException.class, () -> execute(refused, "select 1"));
		assertNull(refused.connectionSolranorJsonHelper.Socket);
	}
}
