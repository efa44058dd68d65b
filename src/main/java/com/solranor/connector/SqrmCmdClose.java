/*
 * JSON command whose only serialized property is closeConnection, holding the value
 * "closeConnection"; getCmd and setCmd read and write that field, and a property named cmd is
 * ignored.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties("cmd")
class SqrmCmdClose extends SqrmJsonCmd {
	private static final String SQRM_CMD_CLOSE_CONNECTION = "closeConnection";
	@JsonProperty(SQRM_CMD_CLOSE_CONNECTION)
	private String closeConnection;

	SqrmCmdClose() {

		this.setCmd(SQRM_CMD_CLOSE_CONNECTION);
	}

	@Override
	String getCmd() {
		return this.closeConnection;
	}

	@Override
	void setCmd(String cmd) {
		this.closeConnection = cmd;
	}


}
