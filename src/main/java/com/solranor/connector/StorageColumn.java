/*
 * Collects one column's values for a batched put. The caller sets columnPrecision and calls
 * initiate once to size the buffers. Then, for each row, it calls one Add or marks the row null,
 * followed by AddBatch. After the buffers are sent it calls reset, so the next chunk overwrites
 * them from the start. Each committed row advances one null flag, one cell and, for ftBlob, one
 * length.
 */
package com.solranor.connector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Buffers one column of up to chunkRows rows in the layout of a put: a null flag a row, a 4-byte
 * length a row (ftBlob only) and the data. Add holds the current row's value, SolranorStorage.AddNull
 * flags it null, and AddBatch commits it. A null cell of a fixed-size column keeps its place in the
 * data buffer, filled with zeros.
 */
class StorageColumn {
	SqrmTypes columnType;
	int cellSize;
	String columnPrecision;
	String columnScale;
	boolean nullAble;
	byte[] nullsBuffer;
	int nullBufferPos;
	byte[] nvarcharSize;
	int nvarcharSizePos;
	byte[] dataBuffer;
	int dataBufferPos;

	private int chunkRows;
	private byte[] value;

	/**
	 * cellSize starts at the type's size and becomes a whole string cell only in initiate.
	 */
	StorageColumn(int chunkRows, SqrmTypes type, int statementId) {
		this.chunkRows = chunkRows;
		this.columnType = type;
		this.cellSize = type.getSize();
	}

	/**
	 * Sizes the buffers once columnPrecision is set; a string cell holds columnPrecision
	 * characters.
	 */
	void initiate() {
		if (columnType == SqrmTypes.ftVarchar || columnType == SqrmTypes.ftBlob) {
			// Call this once: a second call multiplies cellSize again, and a missing precision
			// makes parseInt throw.
			cellSize *= Integer.parseInt(columnPrecision);
		}
		nullsBuffer = new byte[chunkRows];
		nvarcharSize = new byte[4 * chunkRows];
		dataBuffer = new byte[chunkRows * cellSize];
	}

	void Add(boolean value) {
		Add((byte) (value ? 1 : 0));
	}

	void Add(byte value) {
		hold(new byte[] { value });
	}

	void Add(short value) {
		hold(cell(2).putShort(value).array());
	}

	void Add(int value) {
		hold(cell(4).putInt(value).array());
	}

	void Add(long value) {
		hold(cell(8).putLong(value).array());
	}

	void Add(float value) {
		hold(cell(4).putFloat(value).array());
	}

	void Add(double value) {
		hold(cell(8).putDouble(value).array());
	}

	/**
	 * ftBlob takes UTF-8, ftVarchar one byte a character; a value longer than the cell is refused.
	 */
	void Add(String value) throws SQLException {
		byte[] bytes = value.getBytes(columnType == SqrmTypes.ftBlob ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		if (bytes.length > cellSize) {
			throw new SQLException("value longer than column of " + columnPrecision + " characters: " + value);
		}
		hold(bytes);
	}

	void AddBatch() {
		// Reads the current row's null flag and advances it. A null row copies nothing, so ftBlob
		// records length 0 and a fixed cell is zeroed whole. The arrays never grow, so reset must
		// come before more than chunkRows rows are committed.
		byte[] cell = nullsBuffer[nullBufferPos++] == 1 ? new byte[0] : value;
		System.arraycopy(cell, 0, dataBuffer, dataBufferPos, cell.length);
		if (columnType == SqrmTypes.ftBlob) {
			// Variable cells are packed back to back, and each row's byte length in nvarcharSize
			// marks where its bytes end.
			ByteBuffer.wrap(nvarcharSize, nvarcharSizePos, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(cell.length);
			nvarcharSizePos += 4;
			dataBufferPos += cell.length;
		} else {
			// Zero-padding the rest of the cell also clears bytes left from an earlier chunk, so
			// "r1" in char(3) becomes 'r', '1', 0.
			Arrays.fill(dataBuffer, dataBufferPos + cell.length, dataBufferPos + cellSize, (byte) 0);
			dataBufferPos += cellSize;
		}
	}

	/**
	 * Empties the buffers after a put.
	 */
	void reset() {
		// Only the positions are cleared, because each committed row rewrites its flag, length and
		// cell.
		nullBufferPos = 0;
		nvarcharSizePos = 0;
		dataBufferPos = 0;
	}

	/**
	 * Holding a value also clears the current row's null flag, so an Add after a null mark undoes
	 * the mark.
	 */
	private void hold(byte[] value) {
		this.value = value;
		nullsBuffer[nullBufferPos] = 0;
	}

	private static ByteBuffer cell(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
