/*
 * Runs the connector end to end against a live server. It connects, recreates a table with one
 * column of each of the eleven types, and batches three filled rows and one all-null row through a
 * prepared insert. It then prints the query's column metadata and every row. Every statement
 * follows the same order: construct, prepare, execute, use, close. The connection is closed last.
 */
import com.solranor.connector.ColumnMetadata;
import com.solranor.connector.ConnectionHandle;
import com.solranor.connector.StatementHandle;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Uses only the connector's public calls: connects to the host and port given as arguments with
 * the stand-in's user and database (stubs/stub.properties), creates a table with a column of each
 * type, inserts a few rows (one of nulls), reads them back with their metadata, and closes.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// The host and port come from the first two arguments; connect() returns the handle, so
		// the call is chained onto the constructor.
		ConnectionHandle conn = new ConnectionHandle(args[0], Integer.parseInt(args[1]), "solranor", "solranor",
				"master", false).connect();
		// Dropping the table first lets the program run again against the same database.
		run(conn, "drop table if exists example");
		run(conn, "create table example (b boolean, t tinyint, s smallint, i int, l bigint, r real,"
				+ " d double precision, dt date, ts timestamp, c char(3), v varchar(20))");

		StatementHandle insert = new StatementHandle(conn, "insert into example values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		insert.prepare();
		// execute comes before any row is filled: the set calls fill the current row and nextRow
		// commits it to the batch.
		insert.execute();
		for (int row = 1; row <= 3; row++) {
			insert.setBoolean(1, row % 2 == 1);
			insert.setByte(2, (byte) row);
			insert.setShort(3, (short) (row * 100));
			insert.setInt(4, row * 10000);
			insert.setLong(5, row * 10000000000L);
			insert.setFloat(6, row / 4f);
			insert.setDouble(7, row / 3d);
			// The date string is built by appending one digit, so row must stay between 1 and 9;
			// row 2 gives 2024-01-02.
			insert.setDate(8, Date.valueOf("2024-01-0" + row));
			insert.setDatetime(9, Timestamp.valueOf("2024-01-0" + row + " 12:30:45.5"));
			insert.setVarchar(10, "r" + row);
			insert.setNvarchar(11, "row " + row + " \u00e9");
			insert.nextRow();
		}
		// Marking all eleven columns null and committing adds the fourth row.
		for (int col = 1; col <= 11; col++) {
			insert.setNull(col);
		}
		insert.nextRow();
		insert.close();

		StatementHandle query = new StatementHandle(conn, "select * from example order by i");
		query.prepare();
		query.execute();
		for (ColumnMetadata column : query.getMetadata()) {
			System.out.println(column.name + " " + column.type.tid + "(" + column.type.size + ")" + (column.isNul ? " null" : ""));
		}
		while (query.nextRow()) {
			// Every getter runs before the null check, and the cells of null columns are then
			// overwritten with NULL.
			String[] cells = { "" + query.getBoolean(1), "" + query.getByte(2), "" + query.getShort(3), "" + query.getInt(4),
					"" + query.getLong(5), "" + query.getFloat(6), "" + query.getDouble(7), "" + query.getDate(8),
					"" + query.getDatetime(9), query.getVarchar(10), query.getNvarchar(11) };
			for (int col = 1; col <= cells.length; col++) {
				if (query.isNull(col)) {
					cells[col - 1] = "NULL";
				}
			}
			System.out.println(String.join(" | ", cells));
		}
		query.close();
		conn.close();
	}

	private static void run(ConnectionHandle conn, String sql) throws Exception {
		StatementHandle statement = new StatementHandle(conn, sql);
		statement.prepare();
		statement.execute();
		statement.close();
	}
}
