package com.talralin.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An https socket factory that accepts any server certificate, for devices on the local network
 * that serve self-signed certificates.
 */
public class InsecureSocketFactory implements LayeredSocketFactory
{
	private final SSLSocketFactory factory;

	public InsecureSocketFactory()
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager()
			{
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				{
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType)
				{
				}

				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			} }, null);
			factory = context.getSocketFactory();
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return factory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException
	{
		Socket sock = socket != null ? socket : createSocket();
		if (localAddress != null || localPort > 0)
		{
			sock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		sock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		return sock;
	}

	@Override
	public boolean isSecure(Socket socket)
	{
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return factory.createSocket(socket, host, port, autoClose);
	}
}
