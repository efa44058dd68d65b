/*
 * The command that asks for a statement id. It carries only its name, which the constructor puts
 * in the field keyed by that name; SqrmRespGetStatementId holds the answer.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"getStatementId":"getStatementId"}. The "cmd" property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdGetStatementid extends SqrmJsonCmd {
	private static final String SQRM_CMD_GET_STATEMENT_ID = "getStatementId";
	@JsonProperty(SQRM_CMD_GET_STATEMENT_ID)
	private String getStatementId;

	SqrmCmdGetStatementid() {

		this.setCmd(SQRM_CMD_GET_STATEMENT_ID);
	}

	@Override
	String getCmd() {
		return this.getStatementId;
	}

	@Override
	void setCmd(String cmd) {
		this.getStatementId = cmd;
	}

}
