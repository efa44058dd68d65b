/*
 * The command that asks for the next block of rows. It carries only its name, which the
 * constructor sets in the self-named field.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"fetch":"fetch"}. The "cmd" property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdFetch extends SqrmJsonCmd {
	private static final String SQRM_CMD_FETCH = "fetch";
	@JsonProperty(SQRM_CMD_FETCH)
	private String fetch;

	SqrmCmdFetch() {

		this.setCmd(SQRM_CMD_FETCH);
	}

	@Override
	String getCmd() {
		return this.fetch;
	}

	@Override
	void setCmd(String cmd) {
		this.fetch = cmd;
	}

}
