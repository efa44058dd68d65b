/*
 * The command that runs a statement. It carries only its name, which the constructor writes into
 * the field keyed by that name.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"execute":"execute"}. The "cmd" property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdExecute extends SqrmJsonCmd {
	private static final String SQRM_CMD_EXECUTE = "execute";
	@JsonProperty(SQRM_CMD_EXECUTE)
	private String execute;

	SqrmCmdExecute() {

		this.setCmd(SQRM_CMD_EXECUTE);
	}

	@Override
	String getCmd() {
		return this.execute;
	}

	@Override
	void setCmd(String cmd) {
		this.execute = cmd;
	}

}
