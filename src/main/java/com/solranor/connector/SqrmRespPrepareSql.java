/*
 * Parsed prepare answer. Its getters expose the redirect flag, the listener id, both ports and the
 * address needed to reach the other listener.
 */
package com.solranor.connector;

/**
 * The answer of prepareStatement. When reconnect is true the statement belongs on another
 * listener, reached on port (or portSsl over TLS) at ip.
 */
class SqrmRespPrepareSql extends SqrmJsonResponse {
	public boolean reconnect;
	public int listenerId;
	public int port;
	public int portSsl;
	public String ip;

	boolean getReconnect() {
		return reconnect;
	}

	int getListenerId() {
		return listenerId;
	}

	int getPort() {
		return port;
	}

	int getPortSsl() {
		return portSsl;
	}

	String getIp() {
		return ip;
	}
}
