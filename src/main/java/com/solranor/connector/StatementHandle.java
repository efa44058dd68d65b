/*
 * Wraps one server-side statement on a connection and carries it from SQL text to results or
 * batched writes. The constructor takes a statement id from the connection's helper, prepare sends
 * the SQL and records any reconnect details, and execute runs it and sorts it into SELECT, INSERT
 * or DML by the output and input type descriptors the server reports. For a SELECT, rows arrive in
 * blocks held in rd as one array per column; next and nextRow move currentPos through a block and
 * fetch the next block when it runs out, and each typed getter checks the column type before
 * reading the cell at that column and position. For INSERT and DML, the setters fill a
 * SolranorStorage, nextRow adds each row to the batch and flushes every flushThreshold rows, and
 * close flushes what is left before it closes the statement.
 */
package com.solranor.connector;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.TimeZone;

public class StatementHandle {

	/**
	 * Kinds that execute assigns: SELECT when the server reports output columns, INSERT when it
	 * reports none but there are input parameters, and DML when there are neither.
	 */
	public enum statementType {
		DML, INSERT, SELECT
	}
	
	/**
	 * Stays null until execute has run.
	 */
	statementType st_type;
	
	public statementType getStatementType()
	{	
		return st_type;
	}
	
	/**
	 * Set by execute for DML as well as INSERT, so it picks the input-side branch in getMetadata
	 * and the batching branch in nextRow for any statement that is not a SELECT.
	 */
	boolean isInsert;
	/**
	 * Holds the current block of fetched data. Each list entry is one column's array of cells,
	 * indexed by row within the block.
	 */
	private SolranorJsonHelper.ResultData rd = new SolranorJsonHelper.ResultData();
	/**
	 * Row index within the current block. It starts at -1 so that the first increment in next
	 * lands on row 0.
	 */
	int currentPos =-1;
	private ConnectionHandle client;
	private SolranorJsonHelper.cellData lastCellData = null;
	private QueryType[] queryTypeOut;
	private QueryTypeIn[] queryTypeIn;
	int statementId;
	private String sql = null;
	SolranorJsonHelper solranorJsonHelper= null;
	private boolean metadataResultSet = false;	
	int maxRows = 0;
	/**
	 * Maps each lower-cased column name to its 1-based index, so lookups by label ignore case.
	 * When two columns share a name, the later column wins because put overwrites the earlier
	 * entry.
	 */
	private Hashtable<String,Integer> metaDataHash = new Hashtable<String,Integer>();
	/**
	 * When positive, next closes the statement and returns false once counterFetch reaches this
	 * count of calls. Zero turns the limit off.
	 */
	long totalFetch = 0;
	long counterFetch = 0;
	int rowCounter = 0;
	/**
	 * Rows per batch flush. The constructor replaces the default with client.rowFlushSize, and
	 * prepare(int) replaces it again.
	 */
	int flushThreshold = 10000;
	/**
	 * Only getDoubleValue updates this flag.
	 */
	boolean wasNull = false;
	/**
	 * Copied from the prepare response. When it is true, execute reopens the socket on port or
	 * portSsl before it runs the statement.
	 */
	boolean reconnect = false;
	int listenerId;
	int port;
	int  portSsl;
	String ip;

	boolean isInsert() {
		return isInsert;
	}

	public int getStatementId() {
		return statementId;
	}
	/**
	 * Appends the message to messages.txt in the working directory. createNewFile does nothing if
	 * the file already exists, and any IOException is printed and swallowed.
	 */
	void saveToFile(String message)
	{
		 
		 File messagesFile = new File("."+File.separator+"messages.txt");
			try {

				messagesFile.createNewFile();
				try (FileWriter writer = new FileWriter(messagesFile,true)) {
				    writer.write(message);	
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	/**
	 * Asks the connection's shared helper for a new statement id and creates a separate helper for
	 * this statement. An SQLException is rethrown as a new exception that carries only the
	 * original message.
	 */
	public StatementHandle(ConnectionHandle client, String sql) throws SQLException, IOException {
		this.client = client;
		this.sql = sql;
		
		flushThreshold = client.rowFlushSize;
		rowCounter = 0;
		try {

			// The id obtained here is the one that execute passes to reconstructStatement after a
			// reconnect.
			SqrmRespGetStatementId respId = client.connectionSolranorJsonHelper.getStatementid();
			statementId = respId.getID();
			solranorJsonHelper = new SolranorJsonHelper();
			
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}

	SolranorJsonHelper.ResultData getRd() {
		return rd;
	}

	String getSql() {
		return sql;
	}

	ConnectionHandle getClient() {
		return client;
	}

	/**
	 * Runs in this order: check for cancellation, reconnect if prepare asked for it, execute, then
	 * read the output types. getQueryTypeOut also fills metaDataHash, which the getters that take
	 * a label depend on.
	 */
	public void execute() throws IOException, SQLException, KeyManagementException, NoSuchAlgorithmException   {
		
		Integer statementId = this.getStatementId();
		
		// Checks the cancel flag of this statement's own helper, so a cancelled statement is never
		// sent to the server.
		if(solranorJsonHelper.IsCancelStatement() == true)
		{
			throw new SQLException("Statement cancelled by user " + statementId);
		}
			
		
		if(reconnect == true)
		{
			
			// Closes the old socket before opening the new one. The reconnectDatabase call must
			// then log in again with the stored credentials and ids before reconstructStatement,
			// so that the server knows this statement id on the new connection before execute
			// runs.
			client.connectionSolranorJsonHelper.CloseSocket();
			if(client.useSsl) {
				client.connectionSolranorJsonHelper.openSecureTcpConnection(client.host, portSsl);
			}
			else {
				client.connectionSolranorJsonHelper.openTcpConnection(client.host, port);
			}
			
			client.connectionSolranorJsonHelper.reconnectDatabase(client.service, client.databaseName,client.connectionId, client.listenerId, client.user, client.password);
			client.connectionSolranorJsonHelper.reconstructStatement(statementId);
		}
		
		client.connectionSolranorJsonHelper.execute();
		
		QueryType[] typeOut = getQueryTypeOut();
		// An empty output descriptor means no result set. The input types are then fetched and a
		// storage is created even when there are zero parameters, so the setters and nextRow have
		// a target.
		if (typeOut.length == 0) {
			QueryTypeIn [] typeIn = getQueryTypeIn();
			createSolranorStorge (typeIn);
			if(typeIn.length == 0) {
				st_type = statementType.DML;
			}
			else {
				st_type = statementType.INSERT;
			}
				// Set for DML too, which makes nextRow batch rows instead of reading them.
				isInsert = true;
		}else
		{
			st_type = statementType.SELECT;
		}
	}

	/**
	 * Flushes any pending batch before closing on the server. executeBatch returns null when there
	 * is no storage, so closing a SELECT skips the flush.
	 */
	public void close() throws SQLException, IOException  {

		executeBatch();
		client.connectionSolranorJsonHelper.closeStatment();
	}

	ColumnMetadata[] metadata;

	/**
	 * Builds a new array on every call, from output types for a SELECT and from input types
	 * otherwise. It throws when execute has not yet filled the array it needs, and for DML it
	 * returns an empty array because there are no input types.
	 */
	public ColumnMetadata[] getMetadata() throws SQLException {
		int metaSize;
		int metaNum;
		if(!isInsert)
		{
			if (queryTypeOut == null)
				throw new SQLException("Calling for metadata outside a query, use between execute() and close()");
			metaSize = queryTypeOut.length;
			metadata = new ColumnMetadata[metaSize];

			for (metaNum = 0; metaNum < metaSize; metaNum++) {

				metadata[metaNum] = new ColumnMetadata(queryTypeOut[metaNum]);
			}
		}
		else
		{
			if (queryTypeIn == null)
				throw new SQLException("Calling for metadata outside a query, use between execute() and close()");
			metaSize = queryTypeIn.length;
			metadata = new ColumnMetadata[metaSize];

			for (metaNum = 0; metaNum < metaSize; metaNum++) {

				metadata[metaNum] = new ColumnMetadata(queryTypeIn[metaNum]);
			}
		}
		return metadata;
	}

	private QueryType[] getQueryTypeOut() throws IOException, SQLException {

		SqrmRespQueryTypeOut resp = client.connectionSolranorJsonHelper.getQueryTypeOut();

		this.queryTypeOut = (QueryType[]) resp.getResponse();
		// map lower-cased column names to 1-based column indexes
		int size = queryTypeOut.length;
		for (int i = 0; i < size; i++) {
			metaDataHash.put(queryTypeOut[i].name.toLowerCase(), i + 1);
		}
		return queryTypeOut;
	}
	
	/**
	 * For a SELECT, execute never calls this, which leaves queryTypeIn null; isSelect relies on
	 * that.
	 */
	private QueryTypeIn[] getQueryTypeIn() throws IOException, SQLException {

		SqrmRespQueryTypePrepareStatment resp = client.connectionSolranorJsonHelper.queryTypeIn();
		return this.queryTypeIn= ((QueryTypeIn[]) resp.getResponse());
	}
	
	/**
	 * Issues the same input-type request as getQueryTypeIn and also replaces the stored
	 * queryTypeIn array.
	 */
	QueryTypeIn[] getTypeInfo(boolean inOrOut) throws IOException, SQLException {

		SqrmRespQueryTypePrepareStatment resp = client.connectionSolranorJsonHelper.queryTypeIn();
		return this.queryTypeIn= ((QueryTypeIn[]) resp.getResponse());
	}

	long fetch() throws IOException, SQLException {
		return fetch(queryTypeOut);
	}

	/**
	 * rd.rtype is set before the helper fills rd. The getters later treat a null rtype as a sign
	 * that the statement is not a select. The helper's return value is the number of rows in the
	 * new block.
	 */
	long fetch(QueryType[] queryTypeOut) throws IOException, SQLException {
		rd.rtype = queryTypeOut;
		return client.connectionSolranorJsonHelper.fetch(rd);
	}

	/**
	 * Unless metadataResultSet is set, this drops the old block and starts a fresh ResultData, so
	 * cells from earlier blocks cannot be read again. It returns false when the server sends zero
	 * rows. It resets currentPos to -1, so the caller must increment before reading.
	 */
	Boolean getData() throws IOException, SQLException {
		// this is a single call to the server
		try {
			if (!metadataResultSet) {
				rd.rows.clear();
				rd = new SolranorJsonHelper.ResultData();
			}
				long rows = fetch(queryTypeOut);
				if (rd == null)
					throw new SQLException("ResultData is NULL");
				if (rows == 0)
					return false;
				currentPos = -1;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SQLException(e);
		}
		return true;
	}

	/**
	 * Example with blocks of 3 rows: calls one to three move currentPos to 0, 1 and 2 and return
	 * true. On call four currentPos is 3, which is not below 3, so the block is cleared and
	 * getData fetches the next one, resetting currentPos to -1, and the increment below brings it
	 * to 0.
	 */
	boolean next() throws IOException, SQLException {
		
		// This check uses the connection helper's cancel flag, while execute uses the statement
		// helper's flag.
		if(client.connectionSolranorJsonHelper.IsCancelStatement() == true)
		{	
			throw new SQLException("Statement cancelled by user");
		}
		
		currentPos++;
		counterFetch++;
		// counterFetch counts calls across all blocks. When the limit is reached the statement is
		// closed here, and any failure while closing is only printed.
		if (totalFetch > 0 && counterFetch >= totalFetch) {
			try {
				close();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		// maxRows is compared with currentPos, the index within the current block, and this
		// happens before any new block is fetched.
		if (maxRows > 0 && currentPos >= maxRows) {
			return false;
		}
		
		if (currentPos >= rd.dataSizes.rows.longValue()) {// move to next block

			rd.rows.clear();
			// A metadata result set is a single block, so running past its end ends the iteration
			// instead of fetching.
			if (metadataResultSet) {
				return false;
			}

			if (rd.rows.size() == 0) {
				if (!getData()) {
					return false;
				}
				currentPos++;
			}
			
		}
		
		return true;
	}

	/**
	 * Returns the index of the first NUL character, or the full length if there is none. For
	 * example, {'a','b','\0','c'} gives 2.
	 */
	private int getCharLength(char[] value) {

		int size = value.length;
		int i;
		for (i = 0; i < size; i++) {
			if (value[i] == '\0') {
				return i;
			}
		}
		return size;
	}

	/**
	 * Cuts the text at its first NUL, so "ab\0c" becomes "ab".
	 */
	String nullessStr(char[] chars) {
		int size = getCharLength(chars);
		return new String(chars, 0, size);
	}

	/**
	 * columnIndex is 1-based. The output descriptors are used for a select and the input
	 * descriptors otherwise.
	 */
	boolean isNullable(int columnIndex) {
		return isSelect() ? queryTypeOut[columnIndex - 1].nullable :queryTypeIn[columnIndex - 1].nullable;
	}

	/**
	 * Any failure, including an unknown label (the null Integer fails on unboxing) or no current
	 * row, is reported as the label not being found.
	 */
	public boolean isNull(String columnLabel) throws SQLException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return isNull(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}

	public boolean isNull(int columnIndex) throws SQLException {
		boolean isNullValue = false;
		try {
			isNullValue = getIsNullValue(columnIndex);
		} catch (Exception e) {
			throw new SQLException("column index '" + columnIndex + "' not found");
		}
		return isNullValue;
	}

	/**
	 * Reads the cell at the current row, so next must have succeeded first. It also records the
	 * cell in lastCellData, as every getter does.
	 */
	private boolean getIsNullValue(int columnIndex) {
		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		lastCellData = cellData_;
		return cellData_.isNull;
	}

	// ---------------------------------------------------------------------
	// Get
	// ---------------------------------------------------------------------

	String getStringValue(int columnIndex) throws SQLException {
		// Converts any column to text by the SQL type mapped from the first element of the
		// column's type array. A null cell gives null, timestamps are formatted in UTC with
		// milliseconds, dates use toString, and other types use toString cut at the first NUL.
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getString, not a select query");
		}
		
		int sqlType = SqrmTypes.getSqlTypeBySolranorType(rd.rtype[columnIndex - 1].type[0]);
		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		lastCellData = cellData_;
		if (cellData_.isNull)
			return null;	
		// the field is not null
		if (sqlType == Types.TIMESTAMP) {
			TimeZone UTC = TimeZone.getTimeZone("UTC");
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			f.setTimeZone(UTC);
			return f.format(cellData_.value);
		} else if (sqlType != Types.DATE) {
			String strVal = cellData_.value.toString();
			return nullessStr(strVal.toCharArray());
		} else if (sqlType != Types.VARCHAR && sqlType != Types.CHAR) {
			return cellData_.value.toString();
		}
		String strVal = cellData_.value.toString();
		return nullessStr(strVal.toCharArray());
	}

	/**
	 * Does no column-type check, so any column is converted through getStringValue.
	 */
	public String getVarchar(int columnIndex) throws IOException, SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getVarchar, not a select query");
		}
		
		return getStringValue(columnIndex);
	}

	/**
	 * Accepts varchar, date and datetime columns. Because the type check sits inside the try, a
	 * wrong-type error also surfaces with the label-not-found message.
	 */
	public String getVarchar(String columnLabel) throws SQLException, IOException {
		try {
			int columnIndex = metaDataHash.get(columnLabel.toLowerCase());
			SqrmTypes coltype = SqrmTypes.getTypeByStr(rd.rtype[columnIndex - 1].type[0]);
			if (coltype != SqrmTypes.ftVarchar && coltype != SqrmTypes.ftDate && coltype != SqrmTypes.ftDateTime) {
				throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
			}
			return getStringValue(columnIndex);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}
	
	/**
	 * Requires an ftBlob column and returns its text through getStringValue.
	 */
	public String getNvarchar(int columnIndex) throws IOException, SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getByte, not a select query");
		}
		if (SqrmTypes.getTypeByStr(rd.rtype[columnIndex - 1].type[0])!= SqrmTypes.ftBlob) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}
		
		return getStringValue(columnIndex);
	}

	public String getNvarchar(String columnLabel) throws SQLException, IOException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getByte, not a select query");
		}
		
		try {
			int columnIndex = metaDataHash.get(columnLabel.toLowerCase());
			if (SqrmTypes.getTypeByStr(rd.rtype[columnIndex - 1].type[0])!= SqrmTypes.ftBlob) {
				throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
			}
			
			return getStringValue(columnIndex);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}

	/**
	 * Accepts ftShort and ftUByte. A ubyte is widened as unsigned: a stored byte of -1 (0xFF)
	 * becomes 255.
	 */
	private short getShortValue(int columnIndex) throws SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getByte, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftShort && rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftUByte) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		
		Number castedNumber = null;
		if(rd.rtype[columnIndex - 1].getType() == SqrmTypes.ftUByte) {
			int x =  ((Byte) cellData_.value).byteValue()  & 0xFF;
			castedNumber = (short)x;
		}else
		{
			castedNumber = (Number) cellData_.value;
		}
		
		lastCellData = cellData_;
		
		return castedNumber.shortValue();
	}

	/**
	 * Every failure, including a wrong column type, becomes the label-not-found exception.
	 */
	public short getShort(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getShortValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}

	public short getShort(int columnIndex) throws SQLException, IOException {
		return getShortValue(columnIndex);
	}

	/**
	 * Returns true only when the stored number's byte value is exactly 1, so a stored 2 reads as
	 * false.
	 */
	private boolean getBooleanValue(int columnIndex) throws SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getBoolean, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftBool) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		Number castedNumber = (Number) cellData_.value;
		lastCellData = cellData_;
		return castedNumber.byteValue() == 1;
	}

	public boolean getBoolean(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getBooleanValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}

	public boolean getBoolean(int columnIndex) throws SQLException, IOException {
		return getBooleanValue(columnIndex);
	}

	

	/**
	 * Returns the raw signed byte. A ubyte of 200 is stored as -56 and read here as -56, while
	 * getShort returns 200 for the same cell.
	 */
	private byte getByteValue(int columnIndex) throws SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getByte, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftUByte) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		Number castedNumber = (Number) cellData_.value;
		lastCellData = cellData_;

		return castedNumber.byteValue();
	}

	public byte getByte(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getByteValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}

	public byte getByte(int columnIndex) throws SQLException, IOException {
		return getByteValue(columnIndex);
	}

	/**
	 * Returns null for a null cell. A value that is not a java.sql.Date becomes an SQLException
	 * that names the value.
	 */
	private Date getDateValue(int columnIndex) throws SQLException { 
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getDate, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftDate) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		lastCellData = cellData_;
		Date SQLDate = null;
	
		if (cellData_.isNull) {
			return SQLDate;
		}
		try {
			SQLDate = (Date) cellData_.value;
			return SQLDate;
		}
		catch(ClassCastException e) {
			throw new SQLException(e.getMessage() + " trying to cast '" + cellData_.value + "' into a date..");
		}
	}

	public Date getDate(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getDateValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}

	public Date getDate(int columnIndex) throws SQLException, IOException {
		return getDateValue(columnIndex);
	}

	

	/**
	 * Also records in wasNull whether the cell was null before it reads the number.
	 */
	private double getDoubleValue(int columnIndex) throws SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getDouble, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftDouble) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		Number castedNumber = (Number) cellData_.value;
		wasNull = cellData_.isNull;
		lastCellData = cellData_;
		return castedNumber.doubleValue();
	}

	public double getDouble(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getDoubleValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
	}

	public double getDouble(int columnIndex) throws SQLException, IOException {
		return getDoubleValue(columnIndex);
	}

	private float getFloatValue(int columnIndex) throws SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getFloat, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftFloat) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		Number castedNumber = (Number) cellData_.value;
		lastCellData = cellData_;
		return castedNumber.floatValue();
	}

	public float getFloat(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getFloatValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
		
	}

	public float getFloat(int columnIndex) throws SQLException, IOException {
		return getFloatValue(columnIndex);
	}

	private int getIntValue(int columnIndex) throws SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getInt, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftInt) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		Number castedNumber = (Number) cellData_.value;
		lastCellData = cellData_;
		return castedNumber.intValue();
	}

	public int getInt(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getIntValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
		
	}

	public int getInt(int columnIndex) throws SQLException, IOException {
		return getIntValue(columnIndex);
	}

	private long getLongValue(int columnIndex) throws SQLException {
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getLong, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftLong) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		Number castedNumber = (Number) cellData_.value;
		lastCellData = cellData_;
		return castedNumber.longValue();
	}

	public long getLong(String columnLabel) throws SQLException, IOException {
		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getLongValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}
		
	}

	public long getLong(int columnIndex) throws SQLException, IOException {
		return getLongValue(columnIndex);
	}

	
	
	/**
	 * Returns null for a null cell and otherwise casts the stored value to Timestamp.
	 */
	private Timestamp getDatetimeValue(int columnIndex) throws SQLException { 
		if (rd.rtype == null) {
			throw new SQLException("Out of order usage of getTimestamp, not a select query");
		}
		if (rd.rtype[columnIndex - 1].getType() != SqrmTypes.ftDateTime) {
			throw new SQLException("Wrong get function on column type " + rd.rtype[columnIndex - 1].getType());
		}

		SolranorJsonHelper.cellData cellData_ = rd.rows.get(columnIndex - 1)[currentPos];
		lastCellData = cellData_;
		Timestamp SQLTimeStamp = null;
		if (cellData_.isNull) {
			return SQLTimeStamp;
		}

		SQLTimeStamp = (Timestamp) cellData_.value;
		return SQLTimeStamp;
	}

	/**
	 * Failures come back with the label-not-found message, the same as the other label getters.
	 */
	public Timestamp getDatetime(String columnLabel) throws SQLException, IOException {

		try {
			int colIdx = metaDataHash.get(columnLabel.toLowerCase());
			return getDatetimeValue(colIdx);
		} catch (Exception e) {
			throw new SQLException("columnLabel '" + columnLabel.trim() + "' not found");
		}

		
	}

	public Timestamp getDatetime(int columnIndex) throws SQLException, IOException {
		return getDatetimeValue(columnIndex);
	}

	// ---------------------------------------------------------------------
	// Set
	// ---------------------------------------------------------------------

	SolranorStorage solranorStorage = null;

	/**
	 * solranorStorage exists only after execute has classified the statement as INSERT or DML, so
	 * every setter refuses to run before that or on a select. Columns are 1-based and the value
	 * goes straight to the storage.
	 */
	public void setBoolean(int col, boolean value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setBoolean, not an insert query");
		}
		solranorStorage.setBoolean(col, value);
	}

	public void setByte(int col, byte value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setByte, not an insert query");
		}
		solranorStorage.setByte(col, value);
	}

	public void setShort(int col, short value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setShort, not an insert query");
		}
		solranorStorage.setShort(col, value);
	}

	public void setInt(int col, int value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setInt, not an insert query");
		}
		solranorStorage.setInt(col, value);
	}

	public void setLong(int col, long value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setLong, not an insert query");
		}
		solranorStorage.setLong(col, value);
	}

	public void setFloat(int col, float value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setFloat, not an insert query");
		}
		solranorStorage.setFloat(col, value);
	}

	public void setDouble(int col, double value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setDouble, not an insert query");
		}
		solranorStorage.setDouble(col, value);
	}
	
	/**
	 * Unlike setVarchar and setNvarchar, this does not check the column type.
	 */
	void setString(int col, String value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setString, not an insert query");
		}
		solranorStorage.setString(col, value);
	}
	
	
	/**
	 * Checks that the column is ftVarchar in the storage's own column list before storing.
	 */
	public void setVarchar(int col, String value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setString, not an insert query");
		}

		if (solranorStorage.columns.get(col - 1).columnType != SqrmTypes.ftVarchar) {
			throw new SQLException(
					"Wrong set function on column type " + solranorStorage.columns.get(col - 1).columnType);
		}

		solranorStorage.setString(col, value);
	}

	/**
	 * Requires an ftBlob column and stores the string the same way setVarchar does.
	 */
	public void setNvarchar(int col, String value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setString, not an insert query");
		}

		if (solranorStorage.columns.get(col - 1).columnType != SqrmTypes.ftBlob) {
			throw new SQLException(
					"Wrong set function on column type " + solranorStorage.columns.get(col - 1).columnType);
		}

		solranorStorage.setString(col, value);
	}
	
	public void setDate(int col, Date value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setDate, not an insert query");
		}
		solranorStorage.setDate(col, value);
	}

	public void setDatetime(int col, Timestamp value) throws SQLException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of setTimestamp, not an insert query");
		}
		solranorStorage.setTimestamp(col, value);
	}

	/**
	 * Marks the column as null in the current row of the storage.
	 */
	public void setNull(int colIdx) throws SQLException, IOException {
		if (solranorStorage == null) {
			throw new SQLException("Out of order usage of AddNull, not an insert query");
		}
		solranorStorage.AddNull(colIdx);
	}

	/**
	 * Returns null when there is no storage, as for a select. Otherwise it returns whatever the
	 * storage's executeBatch reports.
	 */
	int[] executeBatch() throws SQLException {
		if (solranorStorage == null) {
			return null;
		}
		return solranorStorage.executeBatch();
	}

	/**
	 * For writes, each call adds the current row to the batch. Example with flush_every 3: the
	 * first two calls return false, and the third flushes, resets the counter and returns true.
	 * For a select it simply advances like next.
	 */
	boolean nextRow(int flush_every) throws  SQLException, IOException {
		if (isInsert) {
			solranorStorage.AddBatch();		
			rowCounter++;
			if (rowCounter >= flush_every) {
				executeBatch();
				rowCounter = 0;
				return true;
			}
			return false;
		}
		return next();
	}

	public boolean nextRow() throws SQLException, IOException {
		return nextRow(flushThreshold);
	}

	/**
	 * The storage receives the same flush threshold and client that this handle uses.
	 */
	void createSolranorStorge(QueryTypeIn[] typeIn) throws IOException, SQLException {
		solranorStorage = new SolranorStorage(typeIn, flushThreshold,this.client);
	}

	/**
	 * Must run before execute, which reads reconnect and the ports set here. The listener, ports
	 * and ip are copied to the client only when the server asks for a reconnect, so otherwise
	 * earlier values on the client stay as they were.
	 */
	void prepare(int flush_size) throws IOException, SQLException
	{
		SqrmRespPrepareSql resp = client.connectionSolranorJsonHelper.prepareSql(sql,0);
		flushThreshold = flush_size;
		reconnect = resp.getReconnect();
		client.reconnect = reconnect;
		if(reconnect == true)
		{
			listenerId = resp.getListenerId();
			client.listenerId = listenerId;
			port = resp.getPort();
			client.port = port;
			portSsl = resp.getPortSsl();
			client.portSsl = portSsl;
			ip = resp.getIp();
			client.ip = ip;
		}
	}
	
	public void prepare() throws IOException, SQLException {
		prepare(this.flushThreshold);
	}
	
	/**
	 * False when no output types have been read. True when output types exist but input types were
	 * never fetched, which is the SELECT path in execute. Otherwise the result depends on whether
	 * any output columns exist.
	 */
	private boolean isSelect() {
		if(queryTypeOut == null) {
			return false;
		}else if (queryTypeIn == null) {
			return true;
		}
		
		return queryTypeOut.length > 0;
	}
}
