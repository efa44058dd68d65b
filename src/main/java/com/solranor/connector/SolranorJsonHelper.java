/*
 * Keeps one socket connection to the server and runs every request over it. It opens a plain or
 * TLS socket, then each command is sent as Jackson-serialized JSON inside a SqrmPacket, and the
 * reply is read as one framed JSON body and mapped onto a response class. A query follows
 * getStatementid, prepareSql, execute, optional getQueryTypeOut, fetch, then closeStatment; fetch
 * also pulls a packet header and raw column blocks straight from the stream. Bulk upload writes
 * its command and binary packets without reading, and getResponeBinData reads the single reply
 * later. All methods share Socket, Os and Is and the open flag, so calls must strictly alternate
 * send and read in the server's order.
 */
package com.solranor.connector;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class SolranorJsonHelper {
	
	/**
	 * One mapper, built in the constructor, serializes every command and deserializes every reply.
	 */
	private ObjectMapper mapper;
	/**
	 * Os and Is belong to the socket opened last and stay null until openTcpConnection or
	 * openSecureTcpConnection runs, so every send and read depends on that having happened.
	 */
	private OutputStream Os; 
	private InputStream Is; 
	Socket Socket;
	
	static long TcpConnectionTime = 0;
	static long SolranorConnectionTime = 0;
	
	/**
	 * Read and written only inside synchronized(this) through IsOpen, Open and Close; it is set
	 * true once the streams exist and false by CloseSocket.
	 */
	private boolean IsConnectionOpen = false; 
	/**
	 * This class only stores and returns this flag through IsCancelStatement and
	 * UpdateCancelStatement; no command method here reads it.
	 */
	private boolean cancelStatement = false;
	
	/**
	 * Overwritten by every getStatementid call with the ID from the server's reply.
	 */
	int statementId;
	enum StatementStatus {
		OPEN,
		CLOSE;
	}
	/**
	 * Becomes OPEN only after prepareSql succeeds, and closeStatment sends its command only while
	 * OPEN, so a failed prepare leads to no close command.
	 */
	StatementStatus stmtstat = StatementStatus.CLOSE;
	
	/**
	 * One decoded value with its null flag; the flag is passed to getObj when the value is built,
	 * so both are set together.
	 */
	static class cellData{
		Object value ;
		Boolean isNull;
	}
	
	/**
	 * Holds a column's null-byte and data offsets within ResultData.data, plus its type size and
	 * nullability.
	 */
	static class byteArrayPointers{
		int nullStartPtr;
		int dataStartPtr;
		int typeSize;
		boolean nullable; 
	}
	
	/**
	 * Holds fetched results across fetches. rtype must be set before fetch, which reads it. Each
	 * getData pass adds one cellData[] per column to rows, so rows holds columns: two fetches of a
	 * 3-column result leave 6 entries.
	 */
	static class ResultData{
		QueryType[] rtype = null;
		byte[] data = null;
		Tuple<Long,long[]> dataSizes;
		ArrayList<byteArrayPointers> columnsArrayPointers= new ArrayList<byteArrayPointers>();
		Vector<cellData[]> rows = new Vector<cellData[]>();

		ResultData(){
			// Starts with zero rows so that fetch's running total begins at 0.
			dataSizes = new Tuple<>(0L,new long[1]);
		}
		
		private cellData[] getRow_delete(int rowId ) throws SQLException {
			
			if( rtype == null || rowId == dataSizes.rows ) {
				return null;
			}
			
			cellData[] singleRow = new cellData[this.rtype.length];
			for(int i=0; i < this.rtype.length; i++) {
				singleRow[i] = new cellData();
			}
			
			int currentDataPtr = 0;
			for(int i=0; i < this.rtype.length ; i++ ) {
				
				byteArrayPointers BAP = this.columnsArrayPointers.get(i); 
				if( this.rtype[i].nullable ) {
					final byte nullVal = this.data[BAP.nullStartPtr+rowId];			
					singleRow[i].isNull = nullVal == 1 ? true : false;
				}else {
					singleRow[i].isNull = false;
				}
				
				if( this.rtype[i].isTrueVarChar ) {
					
				}
			}
			return singleRow;
		}
	}
	
	/******************************** C-Tor *******************************/
	SolranorJsonHelper() throws SQLException {
		mapper = new ObjectMapper();
	}
	/**********************************************************************/
	
	/**
	 * connectToDatabase - connect to database
	 * @param host 
	 * @param port 
	 * @param databaseName
	 * @param userName
	 * @param password
	 * @param useSSL
	 * @return connection id
	 * @throws ConnectException
	 * @throws IOException
	 * @throws SQLException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	int connectToDatabase(String host,int port,String databaseName,String userName,String password,Boolean useSSL ) 
			throws ConnectException, IOException, SQLException, KeyManagementException, NoSuchAlgorithmException {
		
		// useSSL is a Boolean that is unboxed here, so passing null throws NullPointerException
		// before any socket opens.
		if (useSSL) {
			openSecureTcpConnection(host, port);
		}else{
			openTcpConnection(host, port); 
		}
		// Runs only after a transport has opened and marked the connection open; a connect error
		// closes the socket before throwing.
		return openConnectionToDatabase(databaseName, userName, password);
	}
	
	/*************************** Open secured TCP connection using TLS1.2(default) ************************/
	void openSecureTcpConnection(String host,int port) throws IOException, ConnectException, KeyManagementException, NoSuchAlgorithmException{
		
		//set up the trust store for the connection
		System.setProperty("javax.net.ssl.trustStore", "clienttrust");
		
		// System.setProperty changes process-wide settings, so these values reach every other
		// socket and HTTPS client in the same JVM, not only this connection.
		System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
				
		//specified protocol
	    SSLContext sslContext =  SSLContext.getInstance("TLSv1.2");

	    // use the platform's default TrustManager (backed by the configured trust store)
	    sslContext.init(new KeyManager[0], null, new SecureRandom());
			
		// Create ssl socket
		SSLSocketFactory ssf = sslContext.getSocketFactory();
		// createSocket(host, port) connects at once and has no connect timeout, whereas the plain
		// path waits at most 5000 ms.
		Socket  = ssf.createSocket(host, port);
		// check that the certificate is issued for the host before the handshake sends anything
		SSLParameters parameters = ((SSLSocket) Socket).getSSLParameters();
		// This must be set before getSession, because getSession starts the handshake; setting it
		// afterwards would leave the host name unchecked for this session.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		((SSLSocket) Socket).setSSLParameters(parameters);
		// getSession blocks until the handshake ends. If the handshake fails, the session has no
		// verified peer, and getPeerCertificates then throws SSLPeerUnverifiedException, so
		// failure surfaces here and not on the first command.
		SSLSession session = ((SSLSocket) Socket).getSession();
		session.getPeerCertificates();
		
		// Enable TCP_NODELAY (disable Nagle's algorithm)
		Socket.setTcpNoDelay(true);
		 
		Os =  Socket.getOutputStream();
		Is = Socket.getInputStream();
		Open();
		
		if (!IsOpen()) {
			throw new ConnectException();
		}
	}

	
	/************************* Open TCP connection and connect to host and port ***************************/
	void openTcpConnection(String host,int port) throws IOException, ConnectException{	
			
		Socket  = new Socket();
		
		// connect an unconnected socket to endpoint with timeout=5sec
		Socket.connect(new InetSocketAddress(host, port),5000);
		
		// Each command is a small packet followed by a blocking wait for the reply, so Nagle's
		// delay would stall every round trip.
		Socket.setTcpNoDelay(true);
	
		Os =  Socket.getOutputStream();
		Is = Socket.getInputStream(); 
		
		Open();
		
		if (!IsOpen()) {
			throw new ConnectException();
		}
	}
	
	/*************************************** openConnectionToDatabase *****************************************/
	/**
	 * 
	 * @param databaseName
	 * @param userName
	 * @param password
	 * @return connection id
	 * @throws IOException
	 * @throws SQLException
	 */
	private int openConnectionToDatabase(String databaseName,String userName,String password) throws IOException, SQLException {
		
		SqrmJsonCmd cmd; 
		SqrmJsonResponse resp; 

		cmd = new SqrmCmdConnectDb( databaseName, userName, password);
		resp = performCmd(cmd, SqrmRespConnect.class );	
		
		if (resp.error != null)
		{
			// Closing here returns the object to the closed state, so IsOpen is false after a
			// failed connect.
			CloseSocket();
			throw new SQLException("connectDb error : "+resp.error);
		}
		
		return  ((SqrmRespConnect)resp).getConnectionId();
	}
	
	/********************************* Perform command with response ********************************/
	
	SqrmJsonResponse performCmd(SqrmJsonCmd cmd, Class<? extends SqrmJsonResponse> respClass) throws IOException, SQLException {
			
		SqrmJsonResponse resp = null;
		byte[] data;
		
		// One send is followed by one blocking read with nothing synchronized around them. Two
		// threads calling at once would mix up replies on the shared stream.
		send(cmd);
		
		data = recv();
		if ( data != null) {
			// The reply JSON is mapped onto respClass, and callers cast the result back to that
			// same class.
			resp = mapper.readValue(data, respClass);
		}
		
		return resp;
	}
	
	/********************************************* receive data *************************************************/
	private byte[] recv() throws IOException, SQLException {
		
		/* get header */
		
		byte[] pheader = new byte[SqrmPacket.HEADER_SIZE];
		// A single read may return fewer bytes than asked for, so the loop keeps reading until the
		// whole header is filled.
		int offset = 0;
		int bytesRead = 0;
		int remain = pheader.length;
		
		do
		{
			bytesRead = Is.read(pheader, offset, remain);
			
			if (bytesRead == -1)
			{
				// End of stream with no bytes read means the server closed the connection between
				// messages. End of stream partway through means a truncated message.
				if (offset == 0) {
					throw new SQLException("connection with server terminated");
				}
				else {
					throw new SQLException("TCP incomplete msg error. got header with "+offset+" bytes instead of 6");
				}	
			}
		
			offset = offset + bytesRead;
			remain = pheader.length - offset;
		} while (remain > 0);
		
		// A null from parseHeader is treated as an unreadable header.
		SqrmPacket hdr = SqrmPacket.parseHeader(pheader);
		if (hdr == null) {
			throw new SQLException("TCP BAD header (=null)");
		}	
		// The body length comes from the header and is narrowed to int to size the buffer.
		int bodySize = (int)hdr.getLen();
		/* get body*/
		
		byte[] pbuffer = new byte[bodySize];
		
		offset = 0;
		bytesRead = 0;
		remain = pbuffer.length;
		
		do
		{
			bytesRead = Is.read(pbuffer, offset, remain);
			
			if (bytesRead == -1)
			{
				if (offset == 0) {
					throw new SQLException("connection with server terminated");
				}
				else {
					throw new SQLException("TCP incomplete msg error. got header with "+ offset +" bytes instead of "+pbuffer.length);
				}
			}
		
			offset = offset + bytesRead;
			remain = pbuffer.length - offset;
		} while (remain > 0);
		
		// The result is always a full body of exactly the length the header gave, never null.
		return pbuffer;
	}
	
	 /*********************************** send command ****************************************/
	private void send(SqrmJsonCmd cmd) throws IOException, SQLException {
		
		byte data[] = mapper.writeValueAsBytes(cmd);
		
		// JSON commands use packet type 1; sendHeaderBinary builds the same packet with type 2 for
		// binary uploads.
		SqrmPacket pckt = new SqrmPacket((byte)1, data.length,data );
		
		Os.write(pckt.array());
		// The flush pushes the command out before the following recv blocks on the reply.
		Os.flush();
	}

	 /**
	 * query life cycle
	 *  
	 *  
	 * 1.get stmtget id
	 * 2.prepare
	 * 3.execute
	 * 4.get statement type (optional)
	 * 5.fetch (if #4. says it was select)
	 * 6.closeStatment
	 */
	 
	/****************************** Get Statement Id ****************************************/
	 SqrmRespGetStatementId getStatementid() throws IOException, SQLException {
		
		SqrmJsonCmd cmd; 
		SqrmJsonResponse resp; 
		
		// Every command method checks the open flag first, so nothing is written after
		// CloseSocket.
		if (!IsOpen()) {
			throw new SQLException("getStatementid error connection already closed ");
		}
		
		cmd = new SqrmCmdGetStatementid();
		resp = performCmd(cmd,SqrmRespGetStatementId.class );
		statementId = ((SqrmRespGetStatementId)resp).getID();
		
		if( resp.error != null ) {
			throw new SQLException("getStatementid error : " + resp.error);
		}
		
		return  (SqrmRespGetStatementId)resp;
	}
	
	/******************************* Prepare SQL ******************************************/
	SqrmRespPrepareSql prepareSql(String sql,int rowsNum ) throws IOException, SQLException {
		
		SqrmJsonCmd cmd; 
		SqrmJsonResponse resp; 
		
		if (!IsOpen()) {
			throw new SQLException("prepareSql error connection already closed ");
		}
		
		cmd = new SqrmCmdPrepareSql(sql,rowsNum);
		resp = performCmd(cmd,SqrmRespPrepareSql.class );
		
		if( resp.error != null ) {
			throw new SQLException("prepareSql error : " + resp.error);
		}
		// The status is marked only after the error check, so a rejected prepare leaves the status
		// CLOSE.
		stmtstat = StatementStatus.OPEN; 
		
		return  (SqrmRespPrepareSql)resp;
	}
	 /****************************** Execute SQL *********************************** *********/
	SqrmRespExecute  execute() throws IOException, SQLException {
		
		SqrmJsonCmd cmd; 
		SqrmJsonResponse resp; 
		
		if (!IsOpen()) {
			throw new SQLException("execte error connection already closed ");
		}
		
		cmd = new SqrmCmdExecute();
		resp = performCmd(cmd,SqrmRespExecute.class );
		
		if( resp.error != null ) {
			throw new SQLException("execute error : " + resp.error);
		}
		
		return (SqrmRespExecute)resp;
	}
	/****************************  Get query type out **********************************/
	SqrmRespQueryTypeOut getQueryTypeOut() throws IOException, SQLException {
		SqrmJsonCmd cmd; 
		SqrmJsonResponse resp; 
		
		if (!IsOpen()) {
			throw new SQLException("getQueryTypeOut error connection already closed ");
		}
		
		cmd = new SqrmCmdQueryTypeOut("queryTypeOut");
		resp = performCmd(cmd,SqrmRespQueryTypeOut.class );
		
		if( resp.error != null ) {
			throw new SQLException("getQueryTypeOut error : " + resp.error);
		}
		
		return  (SqrmRespQueryTypeOut)resp;
	}
	
	/******************************* Close statement *********************************/
	void closeStatment() throws IOException, SQLException {
		
		if (!IsOpen()) {
			throw new SQLException("Closestatment error connection already closed ");
		}
		
		if( stmtstat == StatementStatus.OPEN ) {
			SqrmJsonCmd cmd; 

			// The status flips to CLOSE before the command is sent, so even if the command throws
			// or the server reports an error, a second call sends nothing.
			stmtstat = StatementStatus.CLOSE;
			cmd = new SqrmCmdCloseStatment();
			SqrmRespCloseStatment resp = (SqrmRespCloseStatment)performCmd(cmd,SqrmRespCloseStatment.class );
			
			if( resp.error != null ) {
				throw new SQLException("closeStatment error : " + resp.error);
			}
		}
	}

	/************************************ Close connection *************************************/
	SqrmJsonResponse close() throws IOException, SQLException {
		
		SqrmJsonCmd cmd;
		SqrmJsonResponse resp;
		
		if (!IsOpen()) {
			throw new SQLException("close error connection already closed ");
		}
		
		cmd = new SqrmCmdClose(); 
		try {
			// The finally block closes the socket whether the command succeeds or throws, so the
			// connection is always marked closed after close().
			resp = performCmd(cmd, SqrmRespClose.class );
		} finally {
			CloseSocket();
		}
		if (resp.error != null)
		{
			if (Socket != null) {
				Socket.close(); 
			}
			throw new SQLException("close error : "+resp.error);
			
		}
		return  resp;
	}

/*************************************************************** Fetch *************************************************************************/
	
	/**
	 * Read all data in set of columns
	 * @param resType
	 * @param rd
	 * @throws IOException
	 * @throws SQLException
	 */
	private void getData(QueryType[] resType, ResultData rd) throws IOException, SQLException {
		
		// The stream carries column blocks back to back with no per-column framing, so the columns
		// must be read in rtype order.
		for(int col =0; col<resType.length ;col++) {
			
			if(resType[col].isTrueVarChar) {
				rd.rows.add( ReadTrueVarChar(resType, rd ,col) );
			}
			else {
				rd.rows.add( ReadNonTrueVarChar(resType ,rd , col) );
			}
		}
	}
	
	/**
	 * Read bulk data based on given index column and store it in array of cellData
	 * @param resType
	 * @param rd
	 * @param index
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 */
	private cellData[] ReadNonTrueVarChar(QueryType[] resType, ResultData rd, int index ) 
															throws IOException, SQLException
	{
        // This is the current fetch's row count only, because fetch swaps dataSizes to the new
        // tuple before getData runs.
        long lrowsNum = rd.dataSizes.rows; //the amount of rows
        int rowsNum = (int) lrowsNum; 		
        // The fixed width per value comes from the type's second string entry. For example, 100
        // rows of width 4 take 100 null bytes if the column is nullable, then 400 data bytes.
        int rowSize = Integer.parseInt(resType[index].type[1]);	 //the ftype size     
		
		byte[] pNullbuffer = new byte[rowsNum];
		byte[] pDatabuffer = new byte[rowsNum*rowSize];
		
		//create list of cell data  column type for row 
		cellData[] col = new cellData[rowsNum];
		
		Boolean isNullable = resType[index].nullable;
		
		// read nulls if any
		if( isNullable ) {
			// A non-nullable column sends no null block, so reading one anyway would consume the
			// start of its data block.
			ReadSocket(pNullbuffer,rowsNum);
		}
		
		// read Data
		ReadSocket(pDatabuffer,rowsNum*rowSize);
		
		//Parse data to cellData 		
		for(int rowId = 0 ; rowId < rowsNum ; rowId++) {
			
			cellData c = new cellData();
			
			// A null byte of 1 marks null, and any other value means a value is present.
			c.isNull = isNullable ?  (pNullbuffer[rowId] == 1 && isNullable) : false;
			// Each value starts at rowId*rowSize; for example, row 3 of an 8-byte type starts at
			// offset 24.
			c.value = resType[index].getObj(pDatabuffer,rowId*rowSize,rowSize,c.isNull);
			col[rowId] = c;
		}	
		return col;
	}
	
	
	/**
	 * Read bulk data for TrueVarChar column and store it in array of cellData
	 * @param resType
	 * @param rd
	 * @param index
	 * @return
	 * @throws IOException
	 * @throws SQLException
	 */
	private cellData[] ReadTrueVarChar(QueryType[] resType, ResultData rd, int index ) 
														throws IOException, SQLException
	{
		int pos=0; 
		
		long lrowsNum = rd.dataSizes.rows; //the amount of rows
        int rowsNum = (int) lrowsNum; 		
        
        // colsize is the total byte count of all values of this column in this fetch, set by
        // updateColSize from the reply's sizes.
        int colsize= (int)resType[index].colsize;
		
        byte[] pNullbuffer = new byte[rowsNum];
		byte[] pDatabuffer = new byte[colsize];
		
		// Each row has a 4-byte length entry.
		byte[] pSizebuffer = new byte[rowsNum*4];
		
		//create list of cell data  column type for row 
		cellData[] col = new cellData[rowsNum];

		// read nulls if any
		Boolean isNullable = resType[index].nullable;
		if( isNullable ) {
			ReadSocket(pNullbuffer,rowsNum);
		}
		
		// read size 
		ReadSocket(pSizebuffer,rowsNum*4);
		// read Data
		ReadSocket(pDatabuffer,colsize);
		
		//Parse data to cellData  		
		for(int rowId = 0 ; rowId < rowsNum ; rowId++) {
			
			cellData c = new cellData();
			c.isNull = isNullable ?  (pNullbuffer[rowId] == 1 && isNullable) : false;
				
			// Each row's length is decoded with ftInt and read from the running offset pos. For
			// example, lengths 3, 0 and 5 give offsets 0, 3 and 3, for a total of 8, which should
			// equal colsize.
			int size = (int) SqrmTypes.ftInt.getObj(pSizebuffer, rowId*4, 4, false);
			c.value = resType[index].getObj(pDatabuffer, pos, size, c.isNull);
			col[rowId] = c;
			// pos advances by each row's length whether or not the row is null.
			pos += size; 
		}	
		return col;
	}
	
	
	
		/**
		 * sets the actual size of row and nullable columns (and their amount)
		 * 
		 * @param fetch
		 * @param resType
		 * @throws IOException
		 */
		
		private void updateColSize( Tuple<Long,long[]> fetch, QueryType[] resType) throws IOException {
			
			int size = resType.length;
			int pos = 0; 
			
			// colSzs lists, per column, a null-block entry if the column is nullable (skipped), a
			// lengths entry if it is TrueVarChar (stored as datasize), then its data entry
			// (colsize). For a nullable int and a non-null varchar, [n0,d0,s1,d1] yields
			// colsize=d0 for the first and datasize=s1, colsize=d1 for the second.
			for( int i = 0  ; i < size; i++) {
					
				if( resType[i].nullable ) {
					pos++; 
				}
				if( resType[i].isTrueVarChar ) {
					resType[i].datasize = fetch.colSzs[pos++];
				}
				resType[i].colsize = fetch.colSzs[pos++];
				
			}
			
		}
		/**
		 * fetch data From server 
		 * @param rd
		 * @return number of rows read by this fetch
		 * @throws SQLException
		 * @throws IOException
		 * @throws SQLException
		 */
		long fetch(ResultData rd) throws SQLException, IOException {
					
			SqrmJsonCmd cmd; 
			SqrmJsonResponse resp; 
			
			if (!IsOpen()) {
				throw new SQLException("Fetch error connection already closed ");
			}
			cmd = new SqrmCmdFetch();

			resp = performCmd(cmd, SqrmRespGetData.class );
			
			if(resp == null)
			{
				throw new SQLException("fetch response is null");
			}
			else if(resp.error != null)
			{
				throw new SQLException(resp.error);
			}
			
			// The reply carries the row count and the per-block sizes, which steer all reading
			// that follows.
			Tuple<Long,long[]> fetch = (Tuple<Long,long[]>) resp.getResponse();

			long rows = fetch.rows;
			int rowsNum = (int) rows;
			// The total is computed before dataSizes is replaced, because the replacement discards
			// the earlier count.
			long tmprows = rd.dataSizes.rows + fetch.rows;	// get rows total rows result
			
			//store header in result data for later reading 
			rd.dataSizes = fetch;
			
			// With zero rows, nothing more is read from the stream for this fetch.
			if( fetch.rows >0 ) {
				updateColSize(fetch, rd.rtype );
				// Consumes the packet header in front of the raw blocks; the block sizes come from
				// colSzs, not from this header.
				ReadHeader();
				getData(rd.rtype,rd);
			}
			
			// After reading, rows holds the cumulative total (for example, 1000 earlier plus 500
			// now gives 1500), while the return value is this fetch's 500.
			rd.dataSizes.rows  = tmprows ;
			return rowsNum;
		}
		/*****************************************************************************************
					Binary upload implementation
		******************************************************************************************/
		
	private int performCmdSendOnly(SqrmJsonCmd cmd, Class<? extends SqrmJsonResponse> respClass) throws IOException, SQLException {
			
			
			// Sends without reading, so the reply stays on the stream until performBinCmd reads
			// it.
			send(cmd);
			return 1;
		}
	
	void sendHeaderBinary (int size) throws IOException, SQLException, InterruptedException{
		
		// Writes only the type-2 header without flushing; putBinData's flush sends it together
		// with the body.
		SqrmPacket pckt = new SqrmPacket((byte)2, size);
		
		Os.write(pckt.getHeader());
	}
	
	private void sendBodyBinary(byte[] binData, int size) throws IOException,  SQLException  {
		// Only the first size bytes of binData are written, so the array may be larger than the
		// payload.
		Os.write(binData,0,size);
		Os.flush();
	}
	
	/**
	 * Reads without sending, picking up the reply to commands already written by putPrepare and
	 * the binary writes.
	 */
	private SqrmJsonResponse performBinCmd(Class<? extends SqrmJsonResponse> respClass) throws IOException, SQLException {
		
		SqrmJsonResponse resp = null;
		byte[] data;
		
		data = recv();
		if ( data != null) {
			resp = mapper.readValue(data, respClass);
		}
		return resp;
	}
	
	SqrmRespPut getResponeBinData() throws  Exception{
		if (!IsOpen()) {
			throw new SQLException("putBinData error connection already closed ");
		}
		
		SqrmRespPut resp = (SqrmRespPut) performBinCmd(SqrmRespPut.class);
		
		// A server error here is raised as a plain Exception, not SQLException.
		if( resp.error != null)
			throw new Exception("putBinData error : " + resp.error);
		
		return resp; 
	}

	void putHeaderBinData(int size) throws  Exception{
		if (!IsOpen()) {
			throw new SQLException("putBinData error connection already closed ");
		}
		sendHeaderBinary(size);
	}

	void putBinData(byte[] binData , int size) throws  Exception{
		
		if (!IsOpen()) {
			throw new SQLException("putBinData error connection already closed ");
		}
		sendBodyBinary(binData,size);	
	}
	
	void putPrepare(String numOfRows) throws Exception{
		
		SqrmJsonCmd cmd; 
		if (!IsOpen()) {
			throw new SQLException("putPrepare error connection already closed ");
		}
		
		// Integer.valueOf throws NumberFormatException for a non-numeric numOfRows before anything
		// is sent.
		cmd = new SqrmCmdPut(Integer.valueOf(numOfRows));
		int rc = performCmdSendOnly(cmd,SqrmRespPut.class );
		if(rc < 0) {
			throw new Exception("Server returned NULL, internal error : ");
		}
	}
	
	
	/****************************  Reconstruct statment **********************************/
	void reconstructStatement(int statementId ) throws SQLException, IOException {
		
		SqrmJsonCmd cmd; 
		
		if (!IsOpen()) {
			throw new SQLException("putPrepare error connection already closed ");
		}
		
		cmd = new SqrmCmdReconstructStatement(statementId);
		// The reply is read to keep the stream in step but is not inspected.
		performCmd(cmd, SqrmRespReconstructStatement.class);
		
	}

	
	int reconnectDatabase( String service
							, String dbName
							, int connectionId
							, int listenerId
							, String user
							, String password) throws SQLException, IOException {
		
		SqrmJsonCmd cmd ;
		SqrmJsonResponse resp; 
		
		cmd = new SqrmCmdReconnectDatabase(service, dbName, connectionId, listenerId, user, password);
		// There is no IsOpen check, so a socket from openTcpConnection or openSecureTcpConnection
		// must already exist; an error closes it before throwing.
		resp = performCmd(cmd, SqrmRespConnect.class);
		
		if (resp.error != null)
		{
			CloseSocket();
			throw new SQLException("reconnectDb error : "+resp.error);
		}
		
		return  ((SqrmRespConnect)resp).getConnectionId();
	}
	
	/****************************  Get query type in for bulk upload **********************************/
	SqrmRespQueryTypePrepareStatment queryTypeIn() throws IOException, SQLException {
		SqrmJsonCmd cmd; 
		SqrmJsonResponse resp; 
		
		if (!IsOpen()) {
			throw new SQLException("querySqlBulk error connection already closed");
		}
		
		cmd = new SqrmCmdQueryTypeIn("QueryTypeIn");
		resp = performCmd(cmd,SqrmRespQueryTypePrepareStatment.class );
		
		if( resp.error != null ) {
			throw new SQLException("querySqlBulk error : " + resp.error);
		}
		
		return (SqrmRespQueryTypePrepareStatment)resp;
	}

	/***************************  Fetch in BULKREAD/BulkInsert  ************************************************************************/	
	byte[] fetch() throws SQLException, IOException {
		
		SqrmJsonCmd cmd; 
		SqrmJsonResponse resp; 
		byte[] returnData = null;
		
		if (!IsOpen()) {
			throw new SQLException("Fetch error connection already closed ");
		}
		
		cmd = new SqrmCmdFetch();
		resp = performCmd(cmd, SqrmRespGetData.class );
		
		if(resp == null)
		{
			throw new SQLException("fetch response is null");
		}
		else if(resp.error != null)
		{
			throw new SQLException(resp.error);
		}
		
		Tuple<Long,long[]> fetch = (Tuple<Long,long[]>) resp.getResponse();


		long rows = fetch.rows;	
		
		if( rows  > 0 ) {
			ReadHeader();
			returnData = getDataFetch(fetch);
		}
		return returnData;
	}

	/****************************************************************************************************************/
	private void ReadSocket(byte[] pbuffer,int bufsize) throws IOException, SQLException
	{
		// Callers always pass a buffer sized exactly to bufsize. With bufsize 0, read returns 0
		// and the loop ends after one pass.
		int offset = 0;
		int bytesRead = 0;
		int remain = bufsize;
		
		do
		{
			bytesRead = Is.read(pbuffer, offset, remain);
			if (bytesRead == -1)
			{
				throw new SQLException("TCP incomplete msg error. got header with "+offset+" bytes instead of "+pbuffer.length);
			}
			offset = offset + bytesRead;
			remain = pbuffer.length - offset;
		} while (remain > 0);
	}
	
/**
 * Read data and return binary array
 * @param fetch
 * @return
 * @throws IOException
 * @throws SQLException
 */
	
	private byte [] getDataFetch(Tuple<Long, long[]> fetch) throws IOException, SQLException {
	
		long dataSizeLeft = 0;	
		
		// Sums every block, null and length blocks included; for example, sizes [100,400] give a
		// 500-byte buffer.
		for(int i =0; i < fetch.colSzs.length; i++) {
			dataSizeLeft = dataSizeLeft + fetch.colSzs[i];
		}
		
		byte[] pDatabuffer = new byte [(int) dataSizeLeft]; 
		
		ReadSocket(pDatabuffer,(int)dataSizeLeft);
		
		return pDatabuffer; 
			
	}


	/**
	 * Unlike recv, end of stream at offset 0 is reported as an incomplete message, and callers
	 * discard the returned header.
	 */
	private SqrmPacket ReadHeader() throws IOException, SQLException
	{
		byte[] pheader = new byte[SqrmPacket.HEADER_SIZE]; //get the header
		
		int offset = 0;
		int bytesRead = 0;
		int remain = pheader.length;
		
		do
		{
			bytesRead = Is.read(pheader, offset, remain);
			
			if (bytesRead == -1)
			{
				throw new SQLException("TCP incomplete msg error. got header with "+offset+" bytes instead of 6");
			}
		
			offset = offset + bytesRead;
			remain = pheader.length - offset;
		} while (remain > 0);
		
		SqrmPacket hdr = SqrmPacket.parseHeader(pheader);
		
		if (hdr == null)
		{
			throw new SQLException("TCP BAD header (=null)");
		}
		
		return hdr;
	}
	/************************************************************* Utilities *************************************************************************/
	/**
	 * check if connection to socket is open
	 * @return true if connection to socket is open ,false otherwise .
	 * @throws IOException
	 */
	Boolean IsOpen() throws IOException
	{
		// synchronized makes flag writes from another thread visible here; it guards only the
		// flag, not socket I/O.
		synchronized(this)
		{
			return this.IsConnectionOpen;
		}
	}
	/**
	 * set socket connection as open
	 * @throws IOException
	 */
	private void Open() throws IOException
	{
		synchronized(this)
		{
			this.IsConnectionOpen = true;
		}
	}
	/**
	 * set socket connection as close
	 * @throws IOException
	 */
	private void Close() throws IOException
	{
		synchronized(this)
		{
			this.IsConnectionOpen = false;
		}
	}
	/**
	 * check if connection is canceled 
	 * @return true if connection is canceled ,false otherwise .
	 * @throws IOException
	 */
	Boolean IsCancelStatement() throws IOException
	{
		synchronized(this)
		{
			return this.cancelStatement;
		}
	}
	/**
	 * set connection as canceled
	 * @throws IOException
	 */
	void UpdateCancelStatement(Boolean value) throws IOException
	{
		synchronized(this)
		{
			this.cancelStatement = value;
		}
	}
	/**
	 * close connection and break solranor stream
	 * @throws IOException
	 */
	void CloseSocket() throws IOException
	{
		// This requires an open socket: Socket is set to null here, so a second call would invoke
		// close() on null.
		Socket.close();
		Socket = null;
		Close();
	}
}
