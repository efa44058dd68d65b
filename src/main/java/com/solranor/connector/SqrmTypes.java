/*
 * Maps each server type name to a cell size and a java.sql.Types code, and turns little-endian
 * cell bytes back into Java values. Lookups go by exact constant name through Enum.valueOf, and
 * getSize feeds StorageColumn's buffer sizes. The two getObj overloads decode one cell; the
 * ByteBuffer form takes the rest of the buffer for a string.
 */
package com.solranor.connector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * The server's column types, named as on the wire. A fixed-size type's size is its cell's byte
 * size; ftVarchar (fixed width) and ftBlob (true varchar, UTF-8) give the bytes of one character.
 * Values are little-endian. A date is the day number of SolranorStorage.convertDateToInt, a
 * datetime the packed long of SolranorStorage.convertTimeStampToLong.
 */
enum SqrmTypes {
	ftBool(1, Types.BOOLEAN),
	ftUByte(1, Types.TINYINT),
	ftShort(2, Types.SMALLINT),
	ftInt(4, Types.INTEGER),
	ftLong(8, Types.BIGINT),
	ftFloat(4, Types.REAL),
	ftDouble(8, Types.DOUBLE),
	ftDate(4, Types.DATE),
	ftDateTime(8, Types.TIMESTAMP),
	/**
	 * StorageColumn.initiate multiplies these per-character sizes by the precision. char(3) under
	 * ftVarchar gets a 3-byte cell, and varchar(5) under ftBlob gets 4 × 5 = 20 bytes.
	 */
	ftVarchar(1, Types.VARCHAR),
	ftBlob(4, Types.NVARCHAR);

	/**
	 * The day number of 1970-01-01, so that day number - EPOCH_DAY is the epoch day.
	 */
	static final int EPOCH_DAY = 719468;

	private final int size;
	private final int sqlType;

	SqrmTypes(int size, int sqlType) {
		this.size = size;
		this.sqlType = sqlType;
	}

	int getSize() {
		return size;
	}

	/**
	 * Reads one value at the buffer's position: a cell of getSize() bytes, or the rest of the
	 * buffer for a string.
	 */
	Object getObj(ByteBuffer bb) {
		// For a string the cell is everything that remains, so the caller must limit the buffer to
		// one value.
		byte[] cell = new byte[this == ftVarchar || this == ftBlob ? bb.remaining() : size];
		bb.get(cell);
		return getObj(cell, 0, cell.length, false);
	}

	/**
	 * A null cell of a numeric type still gives the number in its bytes; a null date, datetime or
	 * string gives null. A fixed-width string ends at its first NUL.
	 */
	Object getObj(byte[] data, int offset, int size, boolean isnull) {
		ByteBuffer bb = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
		switch (this) {
		case ftBool:
		case ftUByte:
			// ftBool comes back as a Byte, not a Boolean.
			return bb.get();
		case ftShort:
			return bb.getShort();
		case ftInt:
			return bb.getInt();
		case ftLong:
			return bb.getLong();
		case ftFloat:
			return bb.getFloat();
		case ftDouble:
			return bb.getDouble();
		default:
			break;
		}
		if (isnull) {
			return null;
		}
		switch (this) {
		case ftDate:
			// For example, day number 739191 minus 719468 is epoch day 19723, which is 2024-01-01.
			return Date.valueOf(LocalDate.ofEpochDay(bb.getInt() - EPOCH_DAY));
		case ftDateTime:
			// The high 32 bits hold the day number and the low 32 bits the milliseconds of the
			// day. For example, 12:30:45.5 is 45045500 ms, multiplied by 1000000 into nanoseconds.
			long packed = bb.getLong();
			LocalTime time = LocalTime.ofNanoOfDay((packed & 0xffffffffL) * 1000000);
			return Timestamp.valueOf(LocalDate.ofEpochDay((packed >> 32) - EPOCH_DAY).atTime(time));
		case ftVarchar:
			// ISO-8859-1 maps each byte to one character, so the bytes 'r', '1', 0 give "r1" after
			// the cut at the NUL.
			String text = new String(data, offset, size, StandardCharsets.ISO_8859_1);
			int end = text.indexOf('\0');
			return end < 0 ? text : text.substring(0, end);
		default:
			return new String(data, offset, size, StandardCharsets.UTF_8);
		}
	}

	/**
	 * An unknown or differently cased name throws IllegalArgumentException from Enum.valueOf.
	 */
	static SqrmTypes getTypeByStr(String type) {
		return valueOf(type);
	}

	static int getSqlTypeBySolranorType(String type) {
		return valueOf(type).sqlType;
	}
}
