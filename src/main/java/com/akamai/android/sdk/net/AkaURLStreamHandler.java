package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLStreamHandler for AkaURLConnection and AkaSURLConnection
 */
public class AkaURLStreamHandler extends URLStreamHandler {
	/**
	 * Indicates whether a secure connection is created; null means a plain
	 * HTTP connection.
	 */
	private Boolean secure;
	
	/**
	 * Creates a default HTTP handler
	 */
	public AkaURLStreamHandler() {
		super();
		
		// null and false both give a plain connection in openConnection.
		this.secure = null;
	}
	
	/**
	 * Creates a specific handler
	 * @param secure
	 */
	public AkaURLStreamHandler(boolean secure) {
		super();
		
		this.secure = secure;
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL)
	 */
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// create HTTPS connection object if this handler is secure
		return this.secure != null && this.secure.booleanValue() ? new AkaSURLConnection(url) : new AkaURLConnection(url);
	}

	/*
	 * (non-Javadoc)
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL, java.net.Proxy)
	 */
	@Override
	protected URLConnection openConnection(URL u, Proxy proxy)
			throws IOException {
		// The proxy is set after the connection is built; other connection types ignore it.
		URLConnection conn = openConnection(u);
		
		// set proxy
		if(conn instanceof AkaURLConnection) {
			((AkaURLConnection)conn).setProxy(proxy);
		} else if(conn instanceof AkaSURLConnection){
			((AkaSURLConnection)conn).setProxy(proxy);
		}
		
		return conn;
	}

}
