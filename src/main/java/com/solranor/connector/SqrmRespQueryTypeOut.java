/*
 * Parsed answer whose getResponse returns the QueryType array exactly as parsed from the server.
 */
package com.solranor.connector;

/**
 * The answer of queryTypeOut: the statement's result columns, none for a statement that is not a
 * query.
 */
class SqrmRespQueryTypeOut extends SqrmJsonResponse {
	public QueryType[] queryTypeOut;

	@Override
	QueryType[] getResponse() {
		return queryTypeOut;
	}
}
