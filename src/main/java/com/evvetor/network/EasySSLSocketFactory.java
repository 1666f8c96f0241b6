/*
 * Supplies TLS sockets to the Apache HTTP client. One SSLContext is built on first use with the
 * platform's default key and trust managers, and every socket after that reuses it. Both the
 * layering createSocket and connectSocket check the host name against the certificate once the
 * socket exists. connectSocket also applies the connect and read timeouts taken from HttpParams.
 * isSecure answers true for every socket.
 */
package com.evvetor.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https socket factory for the staging host: the server certificate must chain to an issuer the
 * platform trusts and name the host, as for any https connection.
 */
@SuppressWarnings("deprecation")
public class EasySSLSocketFactory implements LayeredSocketFactory {
	private SSLContext sslContext;

	/**
	 * Synchronized, so concurrent first calls build and init only one context. Any failure is
	 * rethrown as an IOException carrying the original message.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, null);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}
		return sslContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		Socket ssl = getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) ssl);
		return ssl;
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		Socket socket = sock != null ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			// A negative local port becomes 0, which lets the system pick one; a null address with
			// a positive port binds the wildcard address.
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// On a name mismatch, verify throws an IOException, so no socket is returned.
		SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) socket);
		return socket;
	}

	public boolean isSecure(Socket socket) {
		return true;
	}
}
