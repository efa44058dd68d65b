/*
 * Builds and parses frame headers. array() produces a whole JSON frame, while getHeader alone
 * serves a binary frame whose body is sent separately. parseHeader turns ten received bytes into a
 * packet whose length tells how many body bytes to read next.
 */
package com.solranor.connector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A frame on the wire: a 10-byte header, that is the protocol version, the frame type (1 for a
 * JSON command or response, 2 for a binary block) and the body length as a little-endian long,
 * then the body.
 */
class SqrmPacket {
	static final byte PROTOCOL_VERSION = 1;
	static final int HEADER_SIZE = 10;

	private final byte type;
	private final long len;
	private final byte[] body;

	SqrmPacket(byte type, long len, byte[] body) {
		this.type = type;
		this.len = len;
		this.body = body;
	}

	/**
	 * A binary frame whose body is written separately after the header.
	 */
	SqrmPacket(byte type, long len) {
		this(type, len, new byte[0]);
	}

	long getLen() {
		return len;
	}

	/**
	 * For example, a 20-byte JSON body gives the header bytes 01 01 14 00 00 00 00 00 00 00.
	 */
	byte[] getHeader() {
		return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
				.put(PROTOCOL_VERSION).put(type).putLong(len).array();
	}

	byte[] array() {
		// Uses body.length, so a packet built without a body yields only its header.
		return ByteBuffer.allocate(HEADER_SIZE + body.length).put(getHeader()).put(body).array();
	}

	/**
	 * Returns null for a header of another version, an unknown type or a length that does not fit
	 * in one buffer.
	 */
	static SqrmPacket parseHeader(byte[] header) {
		ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		byte version = bb.get();
		byte type = bb.get();
		long len = bb.getLong();
		// A length above Integer.MAX_VALUE could not be read into one byte array. The header must
		// hold at least ten bytes, or getLong throws.
		if (version != PROTOCOL_VERSION || (type != 1 && type != 2) || len < 0 || len > Integer.MAX_VALUE) {
			return null;
		}
		return new SqrmPacket(type, len);
	}
}
