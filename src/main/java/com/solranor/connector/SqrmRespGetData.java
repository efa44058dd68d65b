/*
 * Parsed fetch answer; getResponse pairs the row count with the per-buffer byte sizes in a Tuple.
 */
package com.solranor.connector;

/**
 * The answer of fetch: {"rows":...,"colSzs":[...]}. When rows is above zero a binary block
 * follows; zero rows ends the query.
 */
class SqrmRespGetData extends SqrmJsonResponse {
	public long rows;
	public long[] colSzs;

	@Override
	Tuple<Long, long[]> getResponse() {
		return new Tuple<>(rows, colSzs);
	}
}
