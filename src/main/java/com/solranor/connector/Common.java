/*
 * Holds a process-wide logging flag as static state, which stays null until setLogEnabled is
 * called.
 */
package com.solranor.connector;

class Common
{
	private static Boolean LogEnabled;

	static Boolean getLogEnabled()
	{
		return LogEnabled;
	}

	static void setLogEnabled(Boolean LogEnabled)
	{
		Common.LogEnabled = LogEnabled;
	}
}
