/*
 * Declares one DNS query: host, record type and server go in, and a response comes out.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;

interface DnsLookup {
	
	DnsLookupResult.DnsResponse getResponse(final String host, final int recordType, final String serverToQuery) throws IOException;
	
}
