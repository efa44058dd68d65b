/*
 * Unlike the fixed-name commands, the constructor puts the caller's text, not the command name,
 * into the field keyed queryTypeOut. SqrmRespQueryTypeOut holds the answer.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is the key and the given text its value, so this serialises as
 * {"queryTypeOut":"..."}. The "cmd" property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdQueryTypeOut extends SqrmJsonCmd {
	private static final String SQRM_CMD_QUERY_TYPE_OUT = "queryTypeOut";
	@JsonProperty(SQRM_CMD_QUERY_TYPE_OUT)
	private String queryTypeOut;

	SqrmCmdQueryTypeOut(String cmd) {

		this.setCmd(cmd);
	}

	@Override
	String getCmd() {
		return this.queryTypeOut;
	}

	@Override
	void setCmd(String cmd) {
		this.queryTypeOut = cmd;
	}

}
