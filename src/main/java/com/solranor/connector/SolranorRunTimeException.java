/*
 * Checked exception whose four constructors pass message and cause straight to Exception, so
 * callers must catch or declare it.
 */
package com.solranor.connector;

class SolranorRunTimeException extends Exception {

	
	SolranorRunTimeException () {
		
	}
	
	SolranorRunTimeException(String message) {
		super(message);
	}
	
	SolranorRunTimeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	SolranorRunTimeException(Throwable cause) {
		super(cause);
	}

}
