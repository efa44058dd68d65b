/*
 * Announces a put of the given number of rows. The constructor sets the name in the self-named
 * field, and SqrmRespPut answers once the rows are stored.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"put":"put","rows":...}. The "cmd" property is excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdPut extends SqrmJsonCmd {
	private static final String SQRM_CMD_PUT = "put";
	@JsonProperty(SQRM_CMD_PUT)
	private String put;
	@JsonProperty("rows")
	private int rows;

	SqrmCmdPut(int rows) {

		this.setCmd(SQRM_CMD_PUT);
		this.rows = rows;
	}

	@Override
	String getCmd() {
		return this.put;
	}

	@Override
	void setCmd(String cmd) {
		this.put = cmd;
	}

}
