/*
 * Unlike the fixed-name commands, the constructor puts the caller's text, not the command name,
 * into the field keyed queryTypeIn. SqrmRespQueryTypePrepareStatment holds the answer.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is the key and the given text its value, so this serialises as
 * {"queryTypeIn":"..."}. The "cmd" property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdQueryTypeIn extends SqrmJsonCmd {
	private static final String SQRM_CMD_QUERY_TYPE_IN = "queryTypeIn";
	@JsonProperty(SQRM_CMD_QUERY_TYPE_IN)
	private String queryTypeIn;

	SqrmCmdQueryTypeIn(String cmd) {

		this.setCmd(cmd);
	}

	@Override
	String getCmd() {
		return this.queryTypeIn;
	}

	@Override
	void setCmd(String cmd) {
		this.queryTypeIn = cmd;
	}

}
