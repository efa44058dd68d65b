/*
 * Builds the prepare command. It holds the command name in its self-named field, together with the
 * SQL text and a row count.
 */
package com.solranor.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The command name is both key and value, so this serialises as
 * {"prepareStatement":"prepareStatement","statement":...,"chunkSize":...}. The "cmd" property is
 * excluded.
 */
@JsonIgnoreProperties("cmd")
class SqrmCmdPrepareSql extends SqrmJsonCmd {
	private static final String SQRM_CMD_PREPARE_STATEMENT = "prepareStatement";
	@JsonProperty(SQRM_CMD_PREPARE_STATEMENT)
	private String prepareStatement;
	/**
	 * The SQL text is sent under the key statement.
	 */
	@JsonProperty("statement")
	private String sql;
	/**
	 * The caller's rows-per-chunk number is sent under the key chunkSize.
	 */
	@JsonProperty("chunkSize")
	private int rowsNum;

	SqrmCmdPrepareSql(String sql, int rowsNum) {

		this.setCmd(SQRM_CMD_PREPARE_STATEMENT);
		this.sql = sql;
		this.rowsNum = rowsNum;
	}

	@Override
	String getCmd() {
		return this.prepareStatement;
	}

	@Override
	void setCmd(String cmd) {
		this.prepareStatement = cmd;
	}

}
