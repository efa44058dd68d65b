/*
 * Buffers rows for a batch insert, column by column, and sends them to the server as binary. The
 * constructor builds one StorageColumn per described column. The set methods check a value against
 * its column's type, turn dates and timestamps into day and millisecond numbers, and append the
 * value or a null flag. AddBatch closes a row once every column has been set, which rowFlags
 * tracks. executeBatch sends the row count, the total byte size and then each column's buffers,
 * and resets the columns when the server reports no error. Column indexes passed to the setters
 * and to AddNull start at 1.
 */
package com.solranor.connector;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Vector;

class SolranorStorage {
	long start1 = 0;
	long end1 = 0;
	long sum1 = 0;
	private ConnectionHandle client = null;
	/**
	 * Taken from the connection in the constructor and handed to every StorageColumn.
	 */
	int statementId;

	// all possible java number types
	final static BigInteger BYTE_MIN = BigInteger.valueOf(Byte.MIN_VALUE);
	final static BigInteger BYTE_MAX = BigInteger.valueOf(Byte.MAX_VALUE);
	final static BigInteger SHORT_MIN = BigInteger.valueOf(Short.MIN_VALUE);
	final static BigInteger SHORT_MAX = BigInteger.valueOf(Short.MAX_VALUE);
	final static BigInteger INTEGER_MIN = BigInteger
			.valueOf(Integer.MIN_VALUE);
	final static BigInteger INTEGER_MAX = BigInteger
			.valueOf(Integer.MAX_VALUE);
	final static BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
	final static BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
	/**
	 * Float and double bounds are the largest finite magnitudes with either sign; new
	 * BigDecimal(double) holds them exactly, so the BigDecimal isInRange compares without
	 * rounding.
	 */
	final static BigDecimal FLOAT_MAX = new BigDecimal(Float.MAX_VALUE);
	final static BigDecimal FLOAT_MIN = new BigDecimal(-Float.MAX_VALUE);
	final static BigDecimal DOUBLE_MAX = new BigDecimal(Double.MAX_VALUE);
	final static BigDecimal DOUBLE_MIN = new BigDecimal(-Double.MAX_VALUE);

	private String tableName;
	/**
	 * Rows completed by AddBatch since the last successful executeBatch; executeBatch sends it as
	 * the row count and returns null while it is zero.
	 */
	int numOfRows;

	/**
	 * Packs a timestamp into one long: the high 32 bits hold a day number from the same formula as
	 * convertDateToInt, the low 32 bits hold milliseconds since midnight. Calendar reads the date
	 * in the JVM default time zone. A null timestamp yields 0.
	 */
	static long convertTimeStampToLong(Timestamp ts) {
		// ts is the timestamp from java
		long result = 0;

		int nDate = 0;
		int nTime = 0;

		if (ts != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(ts);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DATE);

			// ORDER MATTERS
			month = (month + 9) % 12;
			// Months are renumbered so March is 0 and February is 11, which puts the leap day at
			// the end of the counted year; January and February become 10 and 11 and count in the
			// previous year, so month / 10 subtracts one only for them.
			year = year - (month / 10);

			// Counts days from a fixed origin: 365 per year plus Gregorian leap days, then (month
			// * 306 + 5) / 10 days before the month. Example 2000-01-15: month 10, year 1999, so
			// 729635 + 499 - 19 + 4 + 306 + 14 = 730439, and 2000-03-01 gives 730485, 46 days
			// later.
			nDate = 365 * year + (year / 4) - (year / 100) + (year / 400)
					+ ((month * 306 + 5) / 10) + (day - 1);

			// Time
			nTime += ts.getHours() * 3600000;
			// With the hour term above, 13:45:30.250 sums to 46800000 + 2700000 + 30000 + 250 =
			// 49530250 ms; the largest value, 86399999, fits in an int.
			nTime += ts.getMinutes() * 60000;
			nTime += ts.getSeconds() * 1000;
			nTime += ts.getNanos() / 1000000;// only keeping milliseconds
		}

		// shift int to long and pad the int with zeros on the left
		result = nDate;
		result = result << 32;
		// mask with 0xffffffffL so the int is not sign-extended

		result |= ((long) nTime & 0xffffffffL);

		return result;
	}

	/**
	 * Uses the same day-number formula as convertTimeStampToLong but drops the time part; a null
	 * date yields 0. setDate and the ftDate path of setString store its result.
	 */
	private static int convertDateToInt(Date date) { //TODO: check what happens with no date (1970)
		int result = 0;

		if (date != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DATE);

			// ORDER MATTERS
			month = (month + 9) % 12;
			year = year - (month / 10);

			result = 365 * year + (year / 4) - (year / 100) + (year / 400)
					+ ((month * 306 + 5) / 10) + (day - 1);
		}

		return result;
	}

	// Set Type Funcs
	void setBigDecimal(int col, BigDecimal value) throws SQLException {
		// Accepts double, float and long columns. longValue drops the fraction and keeps only the
		// low 64 bits.
		try {
			// isNull throws for a null value in a non-nullable column, so this branch runs only
			// for nullable columns.
			if (isNull(value, col) == true) {
				AddNull(col);
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftDouble) {
				columns.get(col - 1).Add(value.doubleValue());
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftFloat) {
				columns.get(col - 1).Add(value.floatValue());
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftLong) {
				columns.get(col - 1).Add(value.longValue());
			} else {
				throw new SQLException(
						"SQPreparedStatment.setBigDecimal Error: trying to cast big decimal to "
								+ columns.get(col - 1).columnType.toString());
			}
			// Clearing the column's bit marks it as set for the current row; AddBatch refuses the
			// row while any bit is still set.
			rowFlags.clear(col - 1);

		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setShort(int col, short value) throws SQLException {

		if (columns.get(col - 1).columnType != SqrmTypes.ftShort) {
			throw new SQLException("Wrong set function on column type "
					+ columns.get(col - 1).columnType);
		}

		try {
			if (isNull(value, col) == true) {
				AddNull(col);
			} else {
				columns.get(col - 1).Add(value);
			}

			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setTimestamp(int col, Timestamp value) throws SQLException {
		// Only ftDateTime columns pass this guard, so the value is stored as the packed long from
		// convertTimeStampToLong.
		if (columns.get(col - 1).columnType != SqrmTypes.ftDateTime) {
			throw new SQLException("Wrong set function on column type "
					+ columns.get(col - 1).columnType);
		}
		try {
			if (isNull(value, col) == true) {
				AddNull(col);
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftDate) {
				columns.get(col - 1).Add(convertDateToInt(new Date(value.getTime())));
			}
			else if (columns.get(col - 1).columnType == SqrmTypes.ftDateTime) {
				columns.get(col - 1).Add(convertTimeStampToLong(value));
			}
			else {
				throw new SQLException(
						"SQPreparedStatment.setTimeStamp Error: trying to cast TimeStamp to "
								+ columns.get(col - 1).columnType
										.toString());
			}

			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}

	}

	void setString(int col, String value) throws SQLException {
		try {
			// Date columns also accept text, which is parsed and stored as the same day number
			// that setDate writes.
			if (columns.get(col - 1).columnType != SqrmTypes.ftVarchar && 
					columns.get(col - 1).columnType != SqrmTypes.ftBlob &&
					columns.get(col - 1).columnType != SqrmTypes.ftDate) {
				throw new SQLException("SQPreparedStatment.setString Error");
			}

			if (isNull(value, col) == true) {
				AddNull(col);
			}
			else if (columns.get(col - 1).columnType == SqrmTypes.ftDate) {
				
				// SimpleDateFormat is lenient by default, so an out-of-range field such as month
				// 13 rolls into the next year instead of raising ParseException; only text that
				// cannot be parsed at all reaches the SQLException below.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); //TODO: currently accepting only 'YYYY-MM-DD', need to add support for more formats
				Date sDate = null;
						try {
						sDate = new Date(dateFormat.parse(value).getTime());
						} catch(ParseException e) {
							throw new SQLException("bad date format "+value);
						}
						columns.get(col - 1).Add(convertDateToInt(sDate));									
			}
			else {
				columns.get(col - 1).Add(value);
			}
			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setFloat(int col, float value) throws SQLException {
		// Besides the type, the column's cellSize must equal the ftFloat size; a float column with
		// any other cell size is rejected.
		if (columns.get(col - 1).columnType != SqrmTypes.ftFloat
				|| columns.get(col - 1).cellSize != SqrmTypes.ftFloat.getSize()) {
			throw new SQLException("SQPreparedStatment.setFloat Error");
		}

		try {
			if (isNull(value, col) == true) {
				AddNull(col);
			} else {
				columns.get(col - 1).Add(value);
			}

			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setDouble(int col, double value) throws SQLException {
		if (columns.get(col - 1).columnType != SqrmTypes.ftDouble
				|| columns.get(col - 1).cellSize != SqrmTypes.ftDouble
						.getSize()) {
			throw new SQLException("SQPreparedStatment.setDouble Error");
		}
		try {
			if (isNull(value, col) == true) {
				AddNull(col);
			} else {
				columns.get(col - 1).Add(value);
			}
			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setDate(int col, Date value) throws SQLException {
		try {
			if (columns.get(col - 1).columnType != SqrmTypes.ftDate
					|| columns.get(col - 1).cellSize != SqrmTypes.ftDate
							.getSize()) {
				throw new SQLException("SQPreparedStatment.setDate Error");
			}
			if (isNull(value, col) == true) {
				AddNull(col);
			} else {
				columns.get(col - 1).Add(convertDateToInt(value));
			}

			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setByte(int col, byte value) throws SQLException {
		try {
			if (columns.get(col - 1).columnType != SqrmTypes.ftUByte
					|| columns.get(col - 1).cellSize != SqrmTypes.ftUByte
							.getSize()) {
				throw new SQLException("SQPreparedStatment.setByte Error");
			} else if (value < 0) {
				throw new SQLException(
						"SQPreparedStatment.setByte Error - unsigned byte needed");
			}

			if (isNull(value, col) == true) {
				AddNull(col);
			} else {
				columns.get(col - 1).Add(value);
			}
			rowFlags.clear(col - 1);

		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setBoolean(int col, boolean value) throws SQLException {
		if (columns.get(col - 1).columnType != SqrmTypes.ftBool) {
			throw new SQLException("Wrong set function on column type "
					+ columns.get(col - 1).columnType);
		}
		try {
			if (isNull(value, col) == true) {
				AddNull(col);
			}
			else {
				columns.get(col - 1).Add(value);
			}
			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setLong(int col, long value) throws SQLException {
		// Only ftLong columns pass this check, so the value is written as a long with no
		// narrowing.
		if (columns.get(col - 1).columnType != SqrmTypes.ftLong) {
			throw new SQLException("Wrong set function on column type "
					+ columns.get(col - 1).columnType);
		}
		try {
			if (isNull(value, col) == true) {
				AddNull(col);
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftLong) {
				columns.get(col - 1).Add(value);
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftInt) {
				if (value > Integer.MAX_VALUE) {
					throw new SQLException(
							"SQPreparedStatment.setLong Error: possible loss of data when trying to cast"+
					 "long to int (value = "+value+")");
				}
				columns.get(col - 1).Add((int) value);
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftShort) {
				if (value > Short.MAX_VALUE) {
					throw new SQLException(
							"SQPreparedStatment.setLong Error: possible loss of data when trying to cast long to short");
				}
				columns.get(col - 1).Add((short) value);
			} else if (columns.get(col - 1).columnType == SqrmTypes.ftUByte) {
				if (value > Byte.MAX_VALUE) {
					throw new SQLException(
							"SQPreparedStatment.setLong Error: possible loss of data when trying to cast long to byte");
				}
				columns.get(col - 1).Add((byte) value);
			} else {
				throw new SQLException(
						"SQPreparedStatment.setBigDecimal Error: trying to cast long to "
								+ columns.get(col - 1).columnType.toString());
			}
			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	void setInt(int col, int value) throws SQLException {

		try {
			// Same type and cellSize check as setFloat, here against ftInt.
			if (columns.get(col - 1).columnType != SqrmTypes.ftInt
					|| columns.get(col - 1).cellSize != SqrmTypes.ftInt
							.getSize()) {
				throw new SQLException("SQPreparedStatment.setInt Error");
			}

			if (isNull(value, col) == true) {
				AddNull(value);
			} else {
				columns.get(col - 1).Add(value);
			}
			rowFlags.clear(col - 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Sends all buffered rows in one exchange: a prepare message with the row count, a binary
	 * header with the total byte length, every column's buffers in column order, then one response
	 * read. Returns null when no rows are buffered; otherwise it returns an array of numOfRows
	 * zeros.
	 */
	int[] executeBatch() throws SQLException {
		if (numOfRows == 0) {
			return null;
		}
		int[] rc = new int[numOfRows]; // return codes, currently all zero

		try {
			client.connectionSolranorJsonHelper.putPrepare(String.valueOf(numOfRows));

			SqrmRespPut SRP = null;

			int size = 0;
			StorageColumn col;

			// The header announces exactly this many bytes, so this loop and the send loop below
			// must cover the same buffers under the same conditions: for each column, the null
			// flags if it is nullable, the length buffer if it is a blob, then the data, each up
			// to its current position.
			for (int i = 0; i < columns.size(); i++) {
				col = columns.get(i);
				if (col.nullAble) {
					size += col.nullBufferPos;
				}
				if (col.columnType == SqrmTypes.ftBlob) {
					size += col.nvarcharSizePos;
				}
				size += col.dataBufferPos;
			}

			Thread.sleep(10);
			client.connectionSolranorJsonHelper.sendHeaderBinary(size);

			for (int i = 0; i < columns.size(); i++) {
				col = columns.get(i);

				// Buffers go out in the order counted above: null flags, then blob lengths, then
				// data.
				if (col.nullAble) {
					client.connectionSolranorJsonHelper.putBinData(
							col.nullsBuffer, col.nullBufferPos);
				}
				if (col.columnType == SqrmTypes.ftBlob) {
					client.connectionSolranorJsonHelper.putBinData(
							col.nvarcharSize, col.nvarcharSizePos);
				}
				client.connectionSolranorJsonHelper.putBinData(col.dataBuffer,
						col.dataBufferPos);
			}

			SRP = client.connectionSolranorJsonHelper.getResponeBinData();
			if (SRP.error != null) {
				throw new SQLException(SRP.error);
			}

			// Columns are reset and numOfRows is zeroed only after a response without an error; if
			// sending or the response fails, the buffered rows remain.
			for (int i = 0; i < columns.size(); i++) {
				col = columns.get(i);
				col.reset();
			}

			numOfRows = 0;

		} catch (IOException e1) {
			// Every failure, including the server error raised above, is rethrown as the cause of
			// a new SQLException.
			throw new SQLException(e1);
		} catch (SQLException e2) {
			throw new SQLException(e2);
		} catch (Exception e3) {
			throw new SQLException(e3);
		}
		return rc;
	}

	/**
	 * Each entry's type array holds the type name, the precision and the scale as strings. Columns
	 * are added in entry order, so setter index n refers to entry n - 1. All rowFlags bits start
	 * set, meaning no column of the first row has a value yet.
	 */
	SolranorStorage(QueryTypeIn[] columnsInfoRaw, int processChunkSize,
			ConnectionHandle client) throws IOException {
		this.client = client;
		this.statementId = client.getStatementId();
		StorageColumn SC = null;
		int col;
		SqrmTypes columnType;
		int blobValue;
		numOfCols = columnsInfoRaw.length;

		if (columnsInfoRaw.length > 0) {
			rowFlags = new BitSet(columnsInfoRaw.length);
			rowFlags.set(0, columnsInfoRaw.length); 
		}

		for (col = 0; col < columnsInfoRaw.length; col++) {
			columnType = SqrmTypes.getTypeByStr(columnsInfoRaw[col].type[0]);

			SC = new StorageColumn(processChunkSize, columnType,
					this.statementId);

			SC.columnPrecision = columnsInfoRaw[col].type[1];

			if (columnType == SqrmTypes.ftBlob) {
				// Integer division by four, so "402" becomes "100"; a precision that is not a
				// number throws NumberFormatException.
				blobValue = Integer.parseInt(SC.columnPrecision) / 4;
				SC.columnPrecision = Integer.toString(blobValue);
			}

			SC.columnScale = columnsInfoRaw[col].type[2];

			SC.nullAble = columnsInfoRaw[col].nullable;
			

			// initiate runs only after precision, scale and nullAble have been assigned.
			SC.initiate();

			columns.add(SC);
		}
	}

	/**
	 * Closes the current row: every column must have been given a value or a null since the last
	 * row. Each column then finishes its row, the row count grows, and all bits are set again for
	 * the next row.
	 */
	void AddBatch() throws SQLException, IOException {
		if (rowFlags.isEmpty() ==false) {//at this point all of the row should be filled
			throw new SQLException("Not all columns have been set before calling nextRow()");
		}
	
		for (int colIdx = 0; colIdx < columns.size(); colIdx++) {
			columns.get(colIdx).AddBatch();
		}

		numOfRows++;
		
		rowFlags.set(0, numOfCols);
	}

	/**
	 * Compares the value's integer part with inclusive bounds. Fractions are cut toward zero, so
	 * 127.9 passes the byte bounds while 128.0 fails. A NaN or infinite double makes new
	 * BigDecimal throw NumberFormatException, which returns false.
	 */
	static boolean isInRange(final Number i_Value, final BigInteger i_Min,
			final BigInteger i_Max) {
		try {
			BigInteger b = null;
			if (i_Value instanceof Byte || i_Value instanceof Short
					|| i_Value instanceof Integer || i_Value instanceof Long) {
				b = BigInteger.valueOf(i_Value.longValue());
			} else if (i_Value instanceof Float
					|| i_Value instanceof Double) {
				b = new BigDecimal(i_Value.doubleValue()).toBigInteger();
			} else if (i_Value instanceof BigInteger) {
				b = (BigInteger) i_Value;
			} else if (i_Value instanceof BigDecimal) {
				b = ((BigDecimal) i_Value).toBigInteger();
			} else {
				// custom Number class: pass it through BigDecimal
				// can lead to NumberFormatException
				b = new BigDecimal(i_Value.doubleValue()).toBigInteger();
			}

			// value is in range (min/max)
			return i_Max.compareTo(b) >= 0 && i_Min.compareTo(b) <= 0;

		} catch (NumberFormatException x) {
			return false;
		}
	}

	/**
	 * Same conversion without cutting the fraction, used for the float and double bounds; NaN or
	 * infinity returns false.
	 */
	static boolean isInRange(final Number i_Value, final BigDecimal i_Min,
			final BigDecimal i_Max) {
		try {
			BigDecimal b = null;
			if (i_Value instanceof Byte || i_Value instanceof Short
					|| i_Value instanceof Integer || i_Value instanceof Long) {
				b = new BigDecimal(i_Value.longValue());
			} else if (i_Value instanceof Float
					|| i_Value instanceof Double) {
				b = new BigDecimal(i_Value.doubleValue());
			} else if (i_Value instanceof BigInteger) {
				b = new BigDecimal((BigInteger) i_Value);
			} else if (i_Value instanceof BigDecimal) {
				b = (BigDecimal) i_Value;
			} else {
				// custom Number class: pass it through BigDecimal
				// can lead to NumberFormatException
				b = new BigDecimal(i_Value.doubleValue());
			}

			// value is in range (min/max)
			return i_Max.compareTo(b) >= 0 && i_Min.compareTo(b) <= 0;

		} catch (NumberFormatException x) {
			return false;
		}
	}

	/**
	 * Encodes a numeric value as the little-endian bytes of the target column type after a range
	 * check: 300 into ftShort gives 0x2C 0x01, and 1.7 into ftInt passes the check and is written
	 * as 1. A null value is encoded as zero of the same width. A value that is not a Number throws
	 * ClassCastException at the cast. SourceColumnType appears only in error messages.
	 */
	@SuppressWarnings("incomplete-switch")
	byte[] verifyValueBySolranorType(SqrmTypes SolranorColumnType,
			SqrmTypes SourceColumnType, Object value) throws SQLException,
			IOException {
		Number castedValue = (Number)value;
		ByteBuffer bb;
		switch (SolranorColumnType) {
		case ftUByte:
			if (castedValue == null ) {
				bb = ByteBuffer.allocate(1);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put((byte) 0);
			} else if (isInRange(castedValue, BYTE_MIN, BYTE_MAX)) {
				bb = ByteBuffer.allocate(1);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.put(castedValue.byteValue());
			} else {
				throw new SQLException("Can not cast value " + value
						+ " from " + SourceColumnType + " to "
						+ SolranorColumnType);
			}
			break;
		case ftShort:
			if (castedValue == null ) {
				bb = ByteBuffer.allocate(2);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putShort((short) 0);
			} else if (isInRange(castedValue, SHORT_MIN, SHORT_MAX)) {
				bb = ByteBuffer.allocate(2);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putShort(castedValue.shortValue());
			} else {
				throw new SQLException("Can not cast value " + value
						+ " from " + SourceColumnType + " to "
						+ SolranorColumnType);
			}
			break;
		case ftInt:
			if (castedValue == null ) {
				bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(0);
			} else if (isInRange(castedValue, INTEGER_MIN, INTEGER_MAX)) {
				bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(castedValue.intValue());
			} else {
				throw new SQLException("Can not cast value " + value
						+ " from " + SourceColumnType + " to "
						+ SolranorColumnType);
			}
			break;
		case ftLong:
			if (castedValue == null ) {
				bb = ByteBuffer.allocate(8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putLong(0);
			} else if (isInRange(castedValue, LONG_MIN, LONG_MAX)) {
				bb = ByteBuffer.allocate(8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putLong(castedValue.longValue());
			} else {
				throw new SQLException("Can not cast value " + value
						+ " from " + SourceColumnType + " to "
						+ SolranorColumnType);
			}
			break;
		case ftFloat:
			if (castedValue == null ) {
				bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putFloat((float)0.0);
			} else if (isInRange(castedValue, FLOAT_MIN, FLOAT_MAX)) {
				bb = ByteBuffer.allocate(4);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putFloat(castedValue.floatValue());
			} else {
				throw new SQLException("Can not cast value " + value
						+ " from " + SourceColumnType + " to "
						+ SolranorColumnType);
			}
			break;
		case ftDouble:
			if (castedValue == null ) {
				bb = ByteBuffer.allocate(8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putDouble(0.0);
			} else if (isInRange(castedValue, DOUBLE_MIN, DOUBLE_MAX)) {
				bb = ByteBuffer.allocate(8);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putDouble(castedValue.doubleValue());
			} else {
				throw new SQLException("Can not cast value " + value
						+ " from " + SourceColumnType + " to "
						+ SolranorColumnType);
			}
			break;

		// Any type other than these six numeric ones, such as dates or strings, is rejected.
		default:
			throw new SQLException("Unsupported Solranor type : "
					+ SolranorColumnType);
		}
		return bb.array();
	}

	/**
	 * Marks the current row of the column as null by writing 1 into its null buffer at the current
	 * position; nothing is written to the data buffer. A non-nullable column throws.
	 */
	void AddNull(int colIdx) throws SQLException, IOException {
		if (columns.get(colIdx - 1).nullAble == false) {
			throw new SQLException("can not insert null into column " + colIdx);
		}
		columns.get(colIdx - 1).nullsBuffer[columns.get(colIdx - 1).nullBufferPos] = 1;
		rowFlags.clear(colIdx - 1);
	}

	/**
	 * Throws for null in a non-nullable column. Otherwise it returns whether the value is null.
	 */
	boolean isNull(Object value, int colIdx) throws SQLException, IOException {
		if (value == null && columns.get(colIdx - 1).nullAble == false) {
			throw new SQLException("Can not insert null into column " + colIdx);
		}
		return value == null;
	}

	/**
	 * One StorageColumn per column, in the order given to the constructor.
	 */
	Vector<StorageColumn> columns = new Vector<StorageColumn>();
	/**
	 * One bit per column; a set bit means the column has no value or null yet in the current row.
	 */
	BitSet rowFlags;
	/**
	 * Column count from the constructor; AddBatch uses it to set every bit again.
	 */
	int numOfCols;
}
