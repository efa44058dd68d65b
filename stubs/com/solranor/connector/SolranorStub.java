/*
 * Runs a loopback server that speaks the connector's framed protocol and passes each statement's
 * SQL to an in-memory H2 database, on one plain and one TLS listener, plus a second pair when
 * port2 is set, to which prepareStatement on the first pair redirects the client. Each accepted
 * socket gets a daemon thread that reads a header and body with SqrmPacket, parses the body as
 * JSON, and dispatches on the command's first field name. It answers with a type 1 JSON packet,
 * followed by a type 2 binary packet only when a fetch returns rows; any exception becomes an
 * error reply instead. Sessions and statements sit in server-wide concurrent maps whose ids come
 * from one shared counter, and each socket tracks its session's current statement. The calls must
 * come in order: connectDatabase or reconnectDatabase, then getStatementId or
 * reconstructStatement, then prepareStatement, execute, and fetch or put, because each later step
 * reads state that an earlier one set.
 */
package com.solranor.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * STAND-IN for the database server, which can't be had here. It speaks the connector's protocol
 * on loopback, with the connector's own frame, type and column buffer classes, and hands the SQL,
 * unchanged, to an in-memory H2 database, which does the real work. Settings: stubs/stub.properties.
 */
public class SolranorStub {
	static class Session {
		int id;
		Connection db;
		String user;
		String password;
		Stmt current;
	}

	static class Stmt {
		int id;
		PreparedStatement ps;
		ResultSet rs;
		QueryTypeIn[] out;
		QueryTypeIn[] in;
	}

	private final Properties settings;
	private final ObjectMapper mapper = new ObjectMapper();
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
	private final Map<Integer, Stmt> statements = new ConcurrentHashMap<>();
	private final ConnectionHandle storageOwner;
	/** Keeps the in-memory database open. */
	private final Connection keeper;
	final List<ServerSocket> listeners = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (Reader in = new FileReader(args.length > 0 ? args[0] : "stubs/stub.properties")) {
			settings.load(in);
		}
		SolranorStub stub = new SolranorStub(settings);
		for (ServerSocket listener : stub.listeners) {
			System.out.println("stand-in listening on " + listener.getLocalSocketAddress());
		}
		Thread.currentThread().join();
	}

	SolranorStub(Properties settings) throws Exception {
		this.settings = settings;
		keeper = DriverManager.getConnection(url(settings.getProperty("database")), settings.getProperty("user"),
				settings.getProperty("password"));
		storageOwner = new ConnectionHandle(settings.getProperty("host"), 0, "", "", "", false);
		SSLServerSocketFactory tls = tls();
		// with a second pair, statements prepared on the first pair are redirected to it
		boolean second = settings.getProperty("port2") != null;
		listen(ServerSocketFactory.getDefault(), "port", second);
		listen(tls, "portSsl", second);
		if (second) {
			listen(ServerSocketFactory.getDefault(), "port2", false);
			listen(tls, "portSsl2", false);
		}
	}

	/**
	 * The TLS listener's key pair, issued for the address in the host setting, is made with the JDK's
	 * keytool when the keystore is missing, and the file clienttrust, which the connector trusts, is
	 * made from it in the working directory.
	 */
	private SSLServerSocketFactory tls() throws Exception {
		File keystore = new File(settings.getProperty("keystore"));
		String password = settings.getProperty("keystorePassword");
		File trust = new File("clienttrust");
		if (!keystore.exists()) {
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=" + settings.getProperty("host"),
					"-ext", "SAN=ip:" + settings.getProperty("host"), "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", password).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keystore);
			}
			trust.delete();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		if (!trust.exists()) {
			KeyStore trusted = KeyStore.getInstance("JKS");
			trusted.load(null, null);
			trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
			try (OutputStream out = new FileOutputStream(trust)) {
				trusted.store(out, password.toCharArray());
			}
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context.getServerSocketFactory();
	}

	private static String url(String database) {
		return "jdbc:h2:mem:" + database;
	}

	private void listen(ServerSocketFactory factory, String portSetting, boolean redirects) throws IOException {
		ServerSocket server = factory.createServerSocket(Integer.parseInt(settings.getProperty(portSetting)), 50,
				InetAddress.getByName(settings.getProperty("host")));
		listeners.add(server);
		daemon(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					daemon(() -> serve(socket, redirects));
				}
			} catch (IOException e) {
				// the listener is closed
			}
		});
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Answers the commands of one socket. A connection and its statements live server-wide, so a
	 * socket that the client closes does not end them, and another listener's socket can take
	 * them up.
	 */
	private void serve(Socket socket, boolean redirects) {
		Session session = null;
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				JsonNode cmd = mapper.readTree(read(in));
				String name = cmd.fieldNames().next();
				Map<String, Object> reply = new HashMap<>();
				byte[] block = null;
				try {
					switch (name) {
					case "connectDatabase":
						session = connect(cmd);
						reply.put("connectionId", session.id);
						break;
					case "reconnectDatabase":
						Session known = sessions.get(cmd.get("connectionId").asInt());
						if (known == null || !known.user.equals(cmd.get("username").asText())
								|| !known.password.equals(cmd.get("password").asText())) {
							throw new SQLException("no connection " + cmd.get("connectionId") + " for this user and password");
						}
						session = known;
						reply.put("connectionId", session.id);
						break;
					case "reconstructStatement":
						int statementId = cmd.get("statementId").asInt();
						session.current = Objects.requireNonNull(statements.get(statementId), "no statement " + statementId);
						break;
					case "getStatementId":
						Stmt created = new Stmt();
						created.id = ids.incrementAndGet();
						statements.put(created.id, created);
						session.current = created;
						reply.put("statementId", created.id);
						break;
					case "prepareStatement":
						prepare(session, cmd.get("statement").asText());
						reply.put("reconnect", redirects);
						if (redirects) {
							reply.put("listenerId", 2);
							reply.put("port", listeners.get(2).getLocalPort());
							reply.put("portSsl", listeners.get(3).getLocalPort());
							reply.put("ip", settings.getProperty("host"));
						}
						break;
					case "execute":
						execute(session.current);
						break;
					case "queryTypeOut":
						reply.put("queryTypeOut", session.current.out);
						break;
					case "queryTypeIn":
						reply.put("queryTypeIn", session.current.in);
						break;
					case "fetch":
						block = fetch(session.current, reply);
						break;
					case "put":
						byte[] body = read(in);
						put(session.current, cmd.get("rows").asInt(), body);
						break;
					case "closeStatement":
						statements.remove(session.current.id);
						session.current.ps.close();
						break;
					case "closeConnection":
						sessions.remove(session.id);
						session.db.close();
						break;
					default:
						throw new SQLException("unknown command " + name);
					}
				} catch (Exception e) {
					reply = Map.of("error", Objects.toString(e.getMessage(), e.toString()));
					block = null;
				}
				write(out, 1, mapper.writeValueAsBytes(reply));
				if (block != null) {
					write(out, 2, block);
				}
			}
		} catch (IOException e) {
			// the client closed the socket
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		byte[] header = in.readNBytes(SqrmPacket.HEADER_SIZE);
		if (header.length < SqrmPacket.HEADER_SIZE) {
			throw new EOFException();
		}
		SqrmPacket packet = SqrmPacket.parseHeader(header);
		if (packet == null) {
			throw new IOException("bad header");
		}
		return in.readNBytes((int) packet.getLen());
	}

	private static void write(OutputStream out, int type, byte[] body) throws IOException {
		out.write(new SqrmPacket((byte) type, body.length, body).array());
		out.flush();
	}

	/**
	 * H2 checks the user and password; IFEXISTS refuses a database that the stand-in does not
	 * host.
	 */
	private Session connect(JsonNode cmd) throws SQLException {
		Session session = new Session();
		session.user = cmd.get("username").asText();
		session.password = cmd.get("password").asText();
		session.db = DriverManager.getConnection(url(cmd.get("database").asText()) + ";IFEXISTS=TRUE", session.user,
				session.password);
		session.id = ids.incrementAndGet();
		sessions.put(session.id, session);
		return session;
	}

	private void prepare(Session session, String sql) throws SQLException {
		Stmt st = session.current;
		st.ps = session.db.prepareStatement(sql);
		ResultSetMetaData result = st.ps.getMetaData();
		st.out = new QueryTypeIn[result == null ? 0 : result.getColumnCount()];
		for (int i = 1; i <= st.out.length; i++) {
			st.out[i - 1] = column(result.getColumnLabel(i), result.getColumnType(i), result.getPrecision(i),
					result.isNullable(i) != ResultSetMetaData.columnNoNulls);
		}
		ParameterMetaData parameters = st.ps.getParameterMetaData();
		st.in = new QueryTypeIn[parameters.getParameterCount()];
		for (int i = 1; i <= st.in.length; i++) {
			st.in[i - 1] = column("", parameters.getParameterType(i), parameters.getPrecision(i),
					parameters.isNullable(i) != ParameterMetaData.parameterNoNulls);
		}
	}

	/**
	 * Describes an H2 column as [type, size, scale]. A CHARACTER(n) is a fixed-width ftVarchar of n
	 * bytes, a CHARACTER VARYING(n) a true varchar ftBlob of 4n bytes.
	 */
	private static QueryTypeIn column(String name, int sqlType, int precision, boolean nullable) throws SQLException {
		SqrmTypes type;
		switch (sqlType) {
		case Types.BOOLEAN: type = SqrmTypes.ftBool; break;
		case Types.TINYINT: type = SqrmTypes.ftUByte; break;
		case Types.SMALLINT: type = SqrmTypes.ftShort; break;
		case Types.INTEGER: type = SqrmTypes.ftInt; break;
		case Types.BIGINT: type = SqrmTypes.ftLong; break;
		case Types.REAL: type = SqrmTypes.ftFloat; break;
		case Types.DOUBLE: type = SqrmTypes.ftDouble; break;
		case Types.DATE: type = SqrmTypes.ftDate; break;
		case Types.TIMESTAMP: type = SqrmTypes.ftDateTime; break;
		case Types.CHAR: type = SqrmTypes.ftVarchar; break;
		case Types.VARCHAR: type = SqrmTypes.ftBlob; break;
		default: throw new SQLException("the stand-in has no type for SQL type " + sqlType + " of " + name);
		}
		boolean string = type == SqrmTypes.ftVarchar || type == SqrmTypes.ftBlob;
		QueryTypeIn column = new QueryTypeIn();
		column.name = name;
		column.type = new String[] { type.name(), Integer.toString(type.getSize() * (string ? precision : 1)), "0" };
		column.nullable = nullable;
		column.isTrueVarChar = type == SqrmTypes.ftBlob;
		return column;
	}

	/**
	 * A query keeps its result for fetch; a statement with parameters waits for puts.
	 */
	private static void execute(Stmt st) throws SQLException {
		if (st.out.length > 0) {
			st.rs = st.ps.executeQuery();
		} else if (st.in.length == 0) {
			st.ps.execute();
		}
	}

	/**
	 * Encodes the next rows of the result as a put does, through SolranorStorage: per column the
	 * nulls (if nullable), the lengths (true varchar) and the data, with one size a buffer.
	 */
	private byte[] fetch(Stmt st, Map<String, Object> reply) throws Exception {
		int blockRows = Integer.parseInt(settings.getProperty("fetchRows"));
		SolranorStorage block = new SolranorStorage(st.out, blockRows, storageOwner);
		ResultSet rs = st.rs;
		while (block.numOfRows < blockRows && rs.next()) {
			for (int i = 1; i <= st.out.length; i++) {
				if (rs.getObject(i) == null) {
					block.AddNull(i);
					continue;
				}
				switch (block.columns.get(i - 1).columnType) {
				case ftBool: block.setBoolean(i, rs.getBoolean(i)); break;
				case ftUByte: block.setByte(i, rs.getByte(i)); break;
				case ftShort: block.setShort(i, rs.getShort(i)); break;
				case ftInt: block.setInt(i, rs.getInt(i)); break;
				case ftLong: block.setLong(i, rs.getLong(i)); break;
				case ftFloat: block.setFloat(i, rs.getFloat(i)); break;
				case ftDouble: block.setDouble(i, rs.getDouble(i)); break;
				case ftDate: block.setDate(i, rs.getDate(i)); break;
				case ftDateTime: block.setTimestamp(i, rs.getTimestamp(i)); break;
				default: block.setString(i, rs.getString(i));
				}
			}
			block.AddBatch();
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		List<Integer> sizes = new ArrayList<>();
		for (StorageColumn column : block.columns) {
			if (column.nullAble) {
				data.write(column.nullsBuffer, 0, column.nullBufferPos);
				sizes.add(column.nullBufferPos);
			}
			if (column.columnType == SqrmTypes.ftBlob) {
				data.write(column.nvarcharSize, 0, column.nvarcharSizePos);
				sizes.add(column.nvarcharSizePos);
			}
			data.write(column.dataBuffer, 0, column.dataBufferPos);
			sizes.add(column.dataBufferPos);
		}
		reply.put("rows", block.numOfRows);
		reply.put("colSzs", sizes);
		return block.numOfRows > 0 ? data.toByteArray() : null;
	}

	/**
	 * Decodes the binary block of a put and runs the statement once a row, as one batch.
	 */
	private static void put(Stmt st, int rows, byte[] body) throws SQLException {
		Object[][] values = new Object[rows][st.in.length];
		int pos = 0;
		for (int col = 0; col < st.in.length; col++) {
			QueryTypeIn column = st.in[col];
			int nulls = pos;
			pos += column.nullable ? rows : 0;
			int lengths = pos;
			pos += column.isTrueVarChar ? 4 * rows : 0;
			for (int row = 0; row < rows; row++) {
				int size = column.isTrueVarChar ? (Integer) SqrmTypes.ftInt.getObj(body, lengths + 4 * row, 4, false)
						: column.getTypeSize();
				boolean isNull = column.nullable && body[nulls + row] == 1;
				values[row][col] = isNull ? null : column.getObj(body, pos, size, false);
				pos += size;
			}
		}
		for (Object[] row : values) {
			for (int col = 0; col < row.length; col++) {
				st.ps.setObject(col + 1, row[col]);
			}
			st.ps.addBatch();
		}
		st.ps.executeBatch();
	}
}
