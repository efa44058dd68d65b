/*
 * Parsed answer whose getResponse returns the QueryTypeIn array describing the statement's
 * parameters.
 */
package com.solranor.connector;

/**
 * The answer of queryTypeIn: the statement's parameters, the columns that a put fills.
 */
class SqrmRespQueryTypePrepareStatment extends SqrmJsonResponse {
	public QueryTypeIn[] queryTypeIn;

	@Override
	QueryTypeIn[] getResponse() {
		return queryTypeIn;
	}
}
