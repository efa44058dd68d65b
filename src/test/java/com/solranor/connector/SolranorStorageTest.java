/*
 * Checks that SolranorStorage's column buffers, filled with one row of values and one row of
 * nulls, decode through each QueryTypeIn's getObj back to the values set. It also checks that
 * SolranorStorage throws SQLException for a setter of the wrong type, for a null in a non-nullable
 * column, and for AddBatch on a row with a column still unset.
 */
package com.solranor.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * What SolranorStorage encodes for a put, SqrmTypes decodes to the same value; and what it
 * refuses.
 */
class SolranorStorageTest {

	/**
	 * Describes a column as [type, size, scale] and reuses the type name as the column name. Only
	 * ftBlob is marked a true varchar, as the stub's own mapping does for VARCHAR.
	 */
	static QueryTypeIn column(String type, int size, boolean nullable) {
		QueryTypeIn column = new QueryTypeIn();
		column.name = type;
		column.type = new String[] { type, Integer.toString(size), "0" };
		column.nullable = nullable;
		column.isTrueVarChar = type.equals("ftBlob");
		return column;
	}

	/**
	 * Capacity is four rows, more than either test adds.
	 */
	static SolranorStorage storage(QueryTypeIn... columns) throws Exception {
		return new SolranorStorage(columns, 4, new ConnectionHandle("localhost", 0, "u", "p", "db", false));
	}

	@Test
	void encodedCellsDecodeToTheSameValues() throws Exception {
		Timestamp datetime = Timestamp.valueOf("2021-02-28 13:14:15.678");
		QueryTypeIn[] columns = { column("ftBool", 1, true), column("ftUByte", 1, true), column("ftShort", 2, true),
				column("ftInt", 4, true), column("ftLong", 8, true), column("ftFloat", 4, true),
				column("ftDouble", 8, true), column("ftDate", 4, true), column("ftDateTime", 8, true),
				column("ftVarchar", 5, true), column("ftBlob", 16, true) };
		// ftBool and ftUByte both decode to Byte, so true is expected back as (byte) 1.
		Object[] expected = { (byte) 1, (byte) 127, (short) -300, -70000, 1L << 40, 1.5f, -2.25,
				Date.valueOf("2000-02-29"), datetime, "abc", "h\u00e9llo" };
		SolranorStorage storage = storage(columns);
		storage.setBoolean(1, true);
		storage.setByte(2, (byte) 127);
		storage.setShort(3, (short) -300);
		storage.setInt(4, -70000);
		storage.setLong(5, 1L << 40);
		storage.setFloat(6, 1.5f);
		storage.setDouble(7, -2.25);
		storage.setDate(8, Date.valueOf("2000-02-29"));
		storage.setTimestamp(9, datetime);
		storage.setString(10, "abc");
		storage.setString(11, "h\u00e9llo");
		storage.AddBatch();
		// The second row is all nulls, which is allowed because every column here is nullable.
		for (int col = 1; col <= columns.length; col++) {
			storage.AddNull(col);
		}
		storage.AddBatch();

		Object[] decoded = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			StorageColumn column = storage.columns.get(i);
			// A true varchar keeps its byte length as a 4-byte ftInt in nvarcharSize, so the first
			// row's length is read from there. Other columns take cellSize bytes each.
			int size = column.columnType == SqrmTypes.ftBlob ? (Integer) SqrmTypes.ftInt.getObj(column.nvarcharSize, 0, 4, false)
					: column.cellSize;
			decoded[i] = columns[i].getObj(column.dataBuffer, 0, size, false);
			// There is one null flag per row: 0 for the row of values and 1 for the row of nulls.
			assertArrayEquals(new byte[] { 0, 1 }, new byte[] { column.nullsBuffer[0], column.nullsBuffer[1] });
			// a null cell of a fixed-size column keeps its place; a null string has no bytes
			assertEquals(column.columnType == SqrmTypes.ftBlob ? size : 2 * column.cellSize, column.dataBufferPos);
		}
		assertArrayEquals(expected, decoded);
		// the day number of SolranorStorage's own example
		assertEquals(Date.valueOf("2000-03-01"), SqrmTypes.ftDate.getObj(new byte[] { 0x75, 0x25, 0x0b, 0 }, 0, 4, false));
	}

	@Test
	void refusesWrongTypeNullInNotNullColumnAndIncompleteRow() throws Exception {
		SolranorStorage storage = storage(column("ftShort", 2, false), column("ftInt", 4, true));
		assertThrows(SQLException.class, () -> storage.setInt(1, 5));
		assertThrows(SQLException.class, () -> storage.AddNull(1));
		storage.setShort(1, (short) 5);
		// Column 2 is still unset, so the row is refused. Once AddNull fills it, AddBatch counts
		// it as one row.
		assertThrows(SQLException.class, storage::AddBatch);
		storage.AddNull(2);
		storage.AddBatch();
		assertEquals(1, storage.numOfRows);
	}
}
