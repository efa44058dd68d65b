/*
 * Parsed answer that exposes the server's statement id through getID.
 */
package com.solranor.connector;

/**
 * The answer of getStatementId: {"statementId":...}.
 */
class SqrmRespGetStatementId extends SqrmJsonResponse {
	public int statementId;

	int getID() {
		return statementId;
	}
}
