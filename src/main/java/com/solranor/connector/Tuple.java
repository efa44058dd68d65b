/*
 * A plain two-field holder; SqrmRespGetData fills it with a Long row count and a long[] of buffer
 * sizes.
 */
package com.solranor.connector;

/**
 * The answer of a fetch: the number of rows and the byte size of each buffer of the block that
 * follows.
 */
class Tuple<X, Y> {
	X rows;
	Y colSzs;

	Tuple(X rows, Y colSzs) {
		this.rows = rows;
		this.colSzs = colSzs;
	}
}
