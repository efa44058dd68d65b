/*
 * Builds the login command. The constructor stores the command name through setCmd in the field
 * keyed by that name, next to the database, user name and password.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"connectDatabase":"connectDatabase","database":...,"username":...,"password":...}. The "cmd"
 * property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdConnectDb extends SqrmJsonCmd {
	private static final String SQRM_CMD_CONNECT_DATABASE = "connectDatabase";
	@JsonProperty(SQRM_CMD_CONNECT_DATABASE)
	private String connectDatabase;
	@JsonProperty("database")
	private String database;
	@JsonProperty("username")
	private String userName;
	@JsonProperty("password")
	private String password;

	SqrmCmdConnectDb(String database, String userName, String password) {

		this.setCmd(SQRM_CMD_CONNECT_DATABASE);
		this.database = database;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * getCmd and setCmd read and write the keyed field, so the stored name and the JSON key are
	 * the same text.
	 */
	@Override
	String getCmd() {
		return this.connectDatabase;
	}

	@Override
	void setCmd(String cmd) {
		this.connectDatabase = cmd;
	}

}
