/*
 * Runs one connection attempt as a Runnable for an AkaURLConnection owner. It resolves the owner's
 * host, then claims untested addresses from the owner's shared mIPTested set under the owner's
 * lock, and opens an HTTP or HTTPS connection to each claimed address until one returns a status
 * code. Whatever happens, run ends by passing this attempt to owner.onConnect, and the getters
 * expose the winner, failure, error and abort state. Later, readBody, getContentLength and
 * disconnect all act on the stored connection. HostOverrideSocketFactory keeps the real hostname
 * in HTTPS URLs while the socket goes to the claimed address.
 */
package com.akamai.android.sdk.net;

import android.text.TextUtils;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

class ConnectionAttempt implements Runnable {

	/**
	 * Shared by the attempts of one request; run claims addresses only while holding this object's
	 * monitor, so two attempts in this class do not both dial one address.
	 */
	private final AkaURLConnection owner;
	
	/**
	 * Holds the address being dialed or last dialed. It stays null when no address was claimed,
	 * which describeException reports as "No distinct IP".
	 */
	private String serverAddress;
	
	private URLConnection connection;
	
	private boolean winner;
	
	private boolean abortByGhost;
	

	protected final int resolverType;
	
	protected final String dnsServer;

	/**
	 * Value 1 prints as PRIMARY and any other value as SECONDARY. It is sent as the multi-path
	 * request header, and value 2 turns on the abort check in run.
	 */
	private final int multiPathType;

	private IOException error;
	
	/**
	 * Can be true while error is null, as when no address could be claimed or the server aborted
	 * this path.
	 */
	private boolean failed = false;

	/**
	 * These count the addresses this attempt claimed from primary and non-primary lists, whether
	 * or not the connection then succeeded.
	 */
	private int primaryCount;
	private int secondaryCount;
	
	ConnectionAttempt(AkaURLConnection owner, int resolverType, String dnsServer, int multiPathType) {
		this.owner = owner;
		this.resolverType = resolverType;
		this.dnsServer = dnsServer;
		this.multiPathType = multiPathType;
	}
	
	@Override
	public String toString() {
		return "type: " + typeName() + ", server: " + serverAddress + ", winner: " + winner + ", abortByGhost: " + abortByGhost + ", error: " + failed + ", exception: " + describeException();
	}

	private String describeException() {

		if (error != null) {
			return error.toString();
		}

		if (TextUtils.isEmpty(serverAddress)) {
			return "No distinct IP";
		}

		return "";
	}

	private String typeName() {
		return multiPathType == 1 ? "PRIMARY" : "SECONDARY";
	}
	
	protected void setWinner(boolean winner) {
		this.winner = winner;
	}
	
	protected boolean isAbortByGhost() {
		return abortByGhost;
	}
	
	protected boolean isWinner() {
		return winner;
	}
	
	protected int getType() {
		return multiPathType;
	}

	protected IOException getError() {
		return error;
	}
	
	protected URLConnection getConnection() {
		return connection;
	}
	
	protected boolean isFailed() {
		return failed;
	}
	
	protected String getServer() {
		return serverAddress;
	}

	protected int getBytesRead() {
		return bytesRead;
	}
	
	protected long getFirstReadTime() {
		return firstReadTime;
	}
	
	private int bytesRead = 0;
	
	private long firstReadTime = 0;
	
	/**
	 * Drops any exception from disconnect, and does nothing until configure has created a
	 * connection.
	 */
	protected void disconnect() {
		if (connection != null) {
			try {
				((HttpURLConnection) connection).disconnect();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void run() {
		try {
			String hostname = owner.getURL().getHost();

			DnsResolver resolver = new DnsResolver(this, hostname);
			resolver.resolve();

			// Pass 0 uses the resolver's first address list and pass 1 its second; each list
			// reports whether it is primary.
			for (int i = 0; i < 2; ++i) {

				List<String> ipList;
				boolean isPrimary;

				if (i == 0) {
					ipList = resolver.getFirstAddresses();
					isPrimary = resolver.isFirstListPrimary();
				} else {
					ipList = resolver.getSecondAddresses();
					isPrimary = resolver.isSecondListPrimary();

					// An empty second list ends the attempt as failed; the finally block still
					// reports it to the owner.
					if (ipList.isEmpty()) {
						this.failed = true;
						return;
					}
				}

				for (String ipAddress : ipList) {
					String claimedAddress = "";
					synchronized (this.owner) {
						// An address already tested stays unclaimed, so it is not dialed again.
						if (!this.owner.mIPTested.contains(ipAddress)) {
							this.owner.mIPTested.add(ipAddress);

							claimedAddress = ipAddress;
							if (isPrimary) {
								++primaryCount;
							} else {
								++secondaryCount;
							}
						}
					}

					// On the first pass an already-taken address is just skipped. On the second
					// pass it ends the attempt as failed, even if later addresses in that list are
					// untested.
					if (TextUtils.isEmpty(claimedAddress)) {

						if (i == 1) {
							this.failed = true;
							return;
						}

					} else {
						try {
							serverAddress = claimedAddress;
							configure(owner.mIsSecureRequest, serverAddress, hostname);

							// Sends the request and waits for the status line; an IOException goes
							// to the catch below, and the loop tries the next address.
							int statusCode = ((HttpURLConnection) this.connection)
									.getResponseCode();
							// A status arrived, so failures left by earlier addresses are cleared.
							this.error = null;
							this.failed = false;

							// A secondary path answered with 204 and an abort marker in the header:
							// the server cancelled this path
							if (this.multiPathType == 2
									&& statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
								String headerField = this.connection
										.getHeaderField("Akamai-Multi-Path");
								if (headerField != null) {
									if (headerField.toLowerCase().contains("abort")) {
										this.abortByGhost = true;
										this.failed = true;
									}
								}
							}
							// Any status code, 4xx and 5xx included, ends the search at this
							// address.
							return;
						} catch (IOException e) {
							this.error = e;
							this.failed = true;
						}
					}
				}
			}

		} catch (IOException e) {
			// Catches an IOException raised outside the per-address catch, such as one from the
			// resolver calls.
			this.error = e;
			this.failed = true;
		} finally {
			// Runs on every exit from run, the early returns included, so the owner is told about
			// each attempt.
			this.owner.onConnect(this);
		}
	}
	
	/**
	 * Builds this.connection for one server address from the owner's request settings. For POST
	 * with data it also writes the body, which opens the connection already here.
	 */
	private void configure(boolean https, String server, String hostname) throws IOException {
		String urlStr = owner.mUrlString;
		
		// Plain HTTP: put the server address into the URL and send the real host in the Host header
		if (!https) {
			// An IPv6 address contains colons, so it is bracketed to form a valid URL host: an
			// address a becomes [a] before it replaces the hostname.
			if (server.contains(":")) {
				server = "[" + server + "]";
			}
			urlStr = owner.mUrlString.replaceFirst(hostname, server);
		}
		
		connection = owner.mProxy == null ?
				AkaHttpUtils.toUrl(urlStr, https).openConnection() : AkaHttpUtils.toUrl(urlStr, https).openConnection(owner.mProxy);

		if (!https) {
			connection.setRequestProperty("Host", hostname);
		} else if (owner.mProxy == null) {
			// For HTTPS the URL keeps the real host, so certificate and SNI checks use the
			// hostname while the socket goes to the chosen server. A proxy's tunnel is kept, as
			// the factory would close it and connect directly.
			HostOverrideSocketFactory overrideFactory = new HostOverrideSocketFactory(server, hostname);
			((HttpsURLConnection) connection).setSSLSocketFactory(overrideFactory);
		}

		connection.setRequestProperty("Akamai-Multi-Path", Integer.toString(multiPathType));
		
		// A value of -1 means unset, so the connection keeps its default.
		if (owner.mConnectTimeout != -1) {
			connection.setConnectTimeout(owner.mConnectTimeout);
		}
		
		if (owner.mReadTimeout != -1) {
			connection.setReadTimeout(owner.mReadTimeout);
		}
		
		connection.setDoInput(owner.getDoInput());
		connection.setDoOutput(owner.getDoOutput());
		
		// A fixed length of zero or more takes precedence over a chunk length when both are set.
		if (owner.mFixedContentLength >= 0) {
			((HttpURLConnection) connection).setFixedLengthStreamingMode(owner.mFixedContentLength);
		} else if (owner.mChunkLength > 0) {
			((HttpURLConnection) connection).setChunkedStreamingMode(owner.mChunkLength);
		}
		
		((HttpURLConnection) connection).setRequestMethod(owner.mRequestMethod);
		
		// Caller headers are applied after Host and the multi-path header, so a caller header with
		// the same name replaces them.
		if (owner.mRequestHeaders != null && owner.mRequestHeaders.size() > 0) {
			for (Map.Entry<String, String> kvp : owner.mRequestHeaders.entrySet()) {
				connection.setRequestProperty(kvp.getKey(), kvp.getValue());
			}
		}
		
		((HttpURLConnection) connection).setInstanceFollowRedirects(false);
		
		// Cookies are chosen by the owner's original URL, not by the URL rewritten to the server
		// address.
		AkaHttpUtils.addCookies(connection, new URL(owner.mUrlString), false);
		
		if (owner.mRequestMethod.equals("POST") && owner.mPostData != null) {
			OutputStream os = connection.getOutputStream();
			os.write(owner.mPostData);
			os.flush();
			os.close();
		}
	}

	protected int getContentLength() {
		int contentLength = 0;
		try {
			contentLength = connection.getContentLength();
		} catch (Exception ignored) {
		}
		return contentLength;
	}
	
	/**
	 * Reads and discards the body, keeping only bytesRead and the time the first chunk arrived. It
	 * stops once the total exceeds maxSize, so with maxSize 3000 and full 2048-byte reads it stops
	 * at 4096. Read errors just end the loop.
	 */
	protected void readBody(final int maxSize) {
		InputStream is = null;
		int totalRead = 0;
		
		try {
			is = new BufferedInputStream(connection.getInputStream());
			byte[] buffer = new byte[2048];
			int readNow = 0;
			boolean firstChunk = true;
			
			while ((readNow = is.read(buffer)) != -1) {
				if (firstChunk) {
					firstReadTime = AnaUtils.getCurrentUTCTimeInMillis();
					firstChunk = false;
				}
				
				totalRead += readNow;
				// Updated for each chunk, so the count so far survives an exception part way
				// through the read.
				bytesRead = totalRead;
				
				if (totalRead > maxSize) {
					break;
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	// Opens sockets meant for the target host to the chosen server address instead
	static class HostOverrideSocketFactory extends SSLSocketFactory {
		
		private static final SSLSocketFactory defaultFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		
		private final String overrideHost;
		
		private final String targetHost;
		
		HostOverrideSocketFactory(String overrideHost, String targetHost) {
			this.overrideHost = overrideHost;
			this.targetHost = targetHost;
		}
		
		@Override
		public String[] getDefaultCipherSuites() {
			return defaultFactory.getDefaultCipherSuites();
		}
		
		@Override
		public String[] getSupportedCipherSuites() {
			return defaultFactory.getSupportedCipherSuites();
		}
		
		/**
		 * Ignores the layered socket, closing it when autoClose is set, and opens a fresh socket
		 * through the host check below.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			if (autoClose) {
				socket.close();
			}
			return createSocket(host, port);
		}
		
		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			// Only the target hostname is redirected; any other host is connected as asked.
			if (!host.equals(targetHost)) {
				return defaultFactory.createSocket(host, port);
			}
			return defaultFactory.createSocket(overrideHost, port);
		}
		
		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
			return createSocket(host, port);
		}
		
		@Override
		public Socket createSocket(InetAddress address, int port) throws IOException {
			// getHostName may need a reverse lookup, and only a name equal to targetHost is
			// redirected.
			return createSocket(address.getHostName(), port);
		}
		
		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(address.getHostName(), port);
		}
		
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (other instanceof HostOverrideSocketFactory) {
				HostOverrideSocketFactory otherFact = (HostOverrideSocketFactory) other;
				return overrideHost.equals(otherFact.overrideHost) &&
						targetHost.equals(otherFact.targetHost);
			}
			return false;
		}
	}

	public int getPrimaryCount() {
		return primaryCount;
	}

	public int getSecondaryCount() {
		return secondaryCount;
	}
}
