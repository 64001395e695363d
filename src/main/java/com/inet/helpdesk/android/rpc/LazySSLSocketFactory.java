/*
 * Socket factory for Apache HttpClient that opens TLS sockets. It builds the SSLContext once, on
 * first use, and reuses it afterwards. Both connectSocket and the layered createSocket run the
 * handshake and check the host name with the platform's default HostnameVerifier before they
 * return a socket; on a mismatch the socket is closed and SSLPeerUnverifiedException is thrown.
 */
package com.inet.helpdesk.android.rpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LazySSLSocketFactory implements SocketFactory, LayeredSocketFactory
{
	private SSLContext	sslcontext	= null;

	private SSLContext getSSLContext() throws IOException
	{
		if (sslcontext == null)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				// Null arguments select the default key managers, trust managers and random
				// source.
				context.init(null, null, null);
				sslcontext = context;
			}
			catch (Exception x)
			{
				// Any setup failure is reported as an IOException that carries only the message.
				throw new IOException(x.getMessage());
			}
		}
		return sslcontext;
	}

	private static void verifyHostname(SSLSocket sslsock, String host) throws IOException
	{
		// The explicit handshake makes the peer certificate available in the session before the
		// host name is checked.
		sslsock.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslsock.getSession()))
		{
			sslsock.close();
			throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the server certificate");
		}
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException
	{
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in must already be an SSLSocket, else the cast throws.
		SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());

		// Binds only when a local address or a positive local port is given.
		if ((localAddress != null) || (localPort > 0))
		{
			// we need to bind explicitly
			if (localPort < 0)
			{
				localPort = 0; // indicates "any"
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslsock.bind(isa);
		}

		// Timeouts come from the HttpParams; a value of zero means wait without limit.
		sslsock.connect(remoteAddress, connTimeout);
		sslsock.setSoTimeout(soTimeout);
		verifyHostname(sslsock, host);
		return sslsock;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return getSSLContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
	{
		// Wraps an already connected plain socket in TLS; autoClose decides whether closing the
		// TLS socket also closes it.
		SSLSocket sslsock = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHostname(sslsock, host);
		return sslsock;
	}

	@Override
	public boolean equals(Object obj)
	{
		// private specialized class, equality based on class is good enough
		return (obj != null) && obj.getClass().equals(LazySSLSocketFactory.class);
	}

	@Override
	public int hashCode()
	{
		// All instances are equal, so they share one hash code.
		return LazySSLSocketFactory.class.hashCode();
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException
	{
		return true;
	}
}
