/*
 * Holds connection settings for a server and opens the session through a SolranorJsonHelper. The
 * public constructors fill in defaults and chain to a package-private constructor that stores
 * every setting and creates the helper. connect asks the helper to connect and keeps the returned
 * id, and close delegates to the helper. connectionId stays 0 until connect succeeds.
 */
package com.solranor.connector;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

public class ConnectionHandle {
	String host;
	int port;
	String databaseName;
	String user;
	String password;
	/**
	 * Stays -1 until assigned, and getStatementId returns it boxed as an Integer.
	 */
	int statementId = -1;
	String cluster = "false";
	SolranorJsonHelper connectionSolranorJsonHelper = null;
	String skipPicker;
	Boolean useSsl = false;
	private String pickerIp;
	private int pickerPort;
	int connectionId;
	int bulkInsert = 10000;
	int rowFlushSize = 10000;
	private SolranorStorage solranorStorage=null;
	boolean reconnect=false;
	int listenerId;
	int portSsl;
	String ip;
	String service;

	public ConnectionHandle(String host, int port, String userName, String password, String databaseName, boolean useSsl) throws SQLException, IOException {
		// Defaults: rowFlushSize 10000 and service "solranor".
		this(host, port, userName, password, databaseName, useSsl, 10000, "solranor");
	}

	/**
	 * Keeps the default rowFlushSize of 10000 but takes the service name.
	 */
	public ConnectionHandle(String host, int port, String userName, String password, String databaseName, boolean useSsl, String service) throws SQLException, IOException {
		this(host, port, userName, password, databaseName, useSsl, 10000, service);
	}

	public ConnectionHandle(String host, int port, String userName, String password, String databaseName, boolean useSsl, int rowFlushSize) throws SQLException, IOException {
		this(host, port, userName, password, databaseName, useSsl, rowFlushSize, "solranor");
	}

	public ConnectionHandle(String host, int port, String userName, String password, String databaseName, boolean useSsl, int rowFlushSize, String service) throws SQLException, IOException {
		// Passes an empty skipPicker, cluster and pickerIp and a pickerPort of 0, so the cluster
		// field's "false" default is replaced by an empty string.
		this(host, port, userName, password, databaseName, "", "","", 0, useSsl, rowFlushSize, service);
	}

	ConnectionHandle(String host, int port, String userName, String password, String databaseName, String skipPicker, String cluster, String pickerIp, int pickerPort, boolean useSsl, int rowFlushSize, String service) throws SQLException, IOException{
		this.host = host;
		this.port = port;
		this.databaseName = databaseName;
		this.user = userName;
		this.password = password;
		this.cluster = cluster;
		this.skipPicker = skipPicker;
		this.pickerIp = pickerIp;
		this.pickerPort = pickerPort;
		this.useSsl = useSsl;
		this.rowFlushSize = rowFlushSize;
		// There is one helper per handle, and both connect and close go through it.
		connectionSolranorJsonHelper = new SolranorJsonHelper();
		this.service = service;
	};

	/**
	 * Only host, port, database, user, password and useSsl reach the helper, and cluster, picker,
	 * rowFlushSize and service are not used here. Returning this lets construction and connect be
	 * chained.
	 */
	public ConnectionHandle connect() throws IOException, SQLException, KeyManagementException, NoSuchAlgorithmException {
		connectionId = connectionSolranorJsonHelper.connectToDatabase(this.host, this.port, this.databaseName
				, this.user, this.password, this.useSsl);
		return this;
	};
	
	Integer getStatementId() {
		return statementId;
	}

	/**
	 * Closing goes through the helper and leaves connectionId unchanged.
	 */
	public void close() throws IOException, SQLException {
		connectionSolranorJsonHelper.close();
	}
}
