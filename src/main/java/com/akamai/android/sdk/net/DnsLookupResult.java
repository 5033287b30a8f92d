package com.akamai.android.sdk.net;

class DnsLookupResult {
	
	static int lastRcode = 0;
	
	static int maxAttempts = 4;
	
	static int retryLimit = 3;
	
	static int recordTypeA = 1;
	
	static int recordTypeAaaa = 28;
	
	static final int QUERY_IPV4 = 1, QUERY_IPV6 = 28, RESULT_OK = 0, RESULT_UNKNOWN_HOST = 3, RESULT_EMPTY = 4;
	
	/**
	 * Loaded reflectively so the class can be absent; when it cannot be created, this field is
	 * null and callers must check before use.
	 */
	static final DnsLookup dnsLookup = createLookup();
	
	private static DnsLookup createLookup() {
		try {
			return (DnsLookup) Class.forName("com.akamai.android.sdk.net.DNSWrapperImpl").newInstance();
		} catch (Exception ignored) {
		}
		
		return null;
	}

	/**
	 * resultCode is the lookup's result: RESULT_OK, RESULT_UNKNOWN_HOST, RESULT_EMPTY or another code.
	 */
	static class DnsResponse {
		DnsRecord[] records;
		int resultCode;
	}
	
	static class DnsRecord {
		
		/**
		 * The TTL is stored as given; the unit is decided by the caller.
		 */
		DnsRecord(String address, long ttl) {
			this.address = address;
			this.ttl = ttl;
		}
		
		String address;
		
		long ttl;
		
	}

}
