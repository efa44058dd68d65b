/*
 * Asks the server to rebuild a statement from its numeric id, the kind of id getStatementId
 * returns. SqrmRespReconstructStatement answers with only an error, if any.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"reconstructStatement":"reconstructStatement","statementId":...}. The "cmd" property is
 * excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdReconstructStatement extends SqrmJsonCmd {
	private static final String SQRM_CMD_RECONSTRUCT_STATEMENT = "reconstructStatement";
	@JsonProperty(SQRM_CMD_RECONSTRUCT_STATEMENT)
	private String reconstructStatement;
	@JsonProperty("statementId")
	private int statementId;

	/**
	 * The id is sent as a JSON number under statementId and is not checked here.
	 */
	SqrmCmdReconstructStatement(int statementId) {

		this.setCmd(SQRM_CMD_RECONSTRUCT_STATEMENT);
		this.statementId = statementId;
	}

	@Override
	String getCmd() {
		return this.reconstructStatement;
	}

	@Override
	void setCmd(String cmd) {
		this.reconstructStatement = cmd;
	}

}
