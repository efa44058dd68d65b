/*
 * Parsed login answer; getConnectionId returns the id the server assigned.
 */
package com.solranor.connector;

/**
 * The answer of connectDatabase and reconnectDatabase: {"connectionId":...}.
 */
class SqrmRespConnect extends SqrmJsonResponse {
	public int connectionId;

	int getConnectionId() {
		return connectionId;
	}
}
