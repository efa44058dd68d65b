/*
 * JSON command whose only serialized property is closeStatement, holding the value
 * "closeStatement"; getCmd and setCmd read and write that field, and a property named cmd is
 * ignored.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties("cmd")
class SqrmCmdCloseStatment extends SqrmJsonCmd {
	private static final String SQRM_CMD_CLOSE_STATMENT = "closeStatement";
	@JsonProperty(SQRM_CMD_CLOSE_STATMENT)
	private String closeStatement;

	SqrmCmdCloseStatment() {

		this.setCmd(SQRM_CMD_CLOSE_STATMENT);
	}

	@Override
	String getCmd() {
		return this.closeStatement;
	}

	@Override
	void setCmd(String cmd) {
		this.closeStatement = cmd;
	}

}
