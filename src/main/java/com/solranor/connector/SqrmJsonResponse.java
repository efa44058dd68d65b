/*
 * Common base of parsed answers: error stays null unless the server sets it, and getResponse
 * returns null unless a subclass overrides it.
 */
package com.solranor.connector;

/**
 * Base of every response. The server sets error when the command failed; a response that carries
 * a result gives it through getResponse().
 */
class SqrmJsonResponse {
	public String error;

	Object getResponse() {
		return null;
	}
}
