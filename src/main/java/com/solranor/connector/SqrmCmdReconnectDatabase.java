/*
 * Builds the command that reattaches a connection to a listener. It repeats the login's database,
 * user name and password, and adds a service name plus a connection id and a listener id passed as
 * ints. SqrmRespConnect holds the answer, the same as for connectDatabase.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"reconnectDatabase":"reconnectDatabase","service":...,"database":...,"connectionId":...,"listenerId":...,"username":...,"password":...}.
 * The "cmd" property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdReconnectDatabase extends SqrmJsonCmd {
	private static final String SQRM_CMD_RECONNECT_DATABASE = "reconnectDatabase";
	@JsonProperty(SQRM_CMD_RECONNECT_DATABASE)
	private String reconnectDatabase;
	@JsonProperty("service")
	private String service;
	@JsonProperty("database")
	private String database;
	@JsonProperty("connectionId")
	private int connectionId;
	@JsonProperty("listenerId")
	private int listenerId;
	@JsonProperty("username")
	private String userName;
	@JsonProperty("password")
	private String password;

	/**
	 * Arguments are stored unchecked. The ints go out as JSON numbers and the strings, the
	 * password included, as JSON strings.
	 */
	SqrmCmdReconnectDatabase(String service, String database, int connectionId, int listenerId, String userName, String password) {

		this.setCmd(SQRM_CMD_RECONNECT_DATABASE);
		this.service = service;
		this.database = database;
		this.connectionId = connectionId;
		this.listenerId = listenerId;
		this.userName = userName;
		this.password = password;
	}

	@Override
	String getCmd() {
		return this.reconnectDatabase;
	}

	@Override
	void setCmd(String cmd) {
		this.reconnectDatabase = cmd;
	}

}
