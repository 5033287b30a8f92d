package com.akamai.android.sdk.net;

import java.io.IOException;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * Implementation of DnsLookup backed by dnsjava.
 */
class DNSWrapperImpl implements DnsLookup {
	
	@Override
	public DnsLookupResult.DnsResponse getResponse(String qname, int qtype, String resolverAddr) throws IOException {
		DnsLookupResult.DnsResponse resp = new DnsLookupResult.DnsResponse();
		// A bad qname or resolver address throws here, before the try, so the result code is not set.
		Lookup lookup = new Lookup(qname, qtype);
		Resolver resolver = new SimpleResolver(resolverAddr);

		try {
			lookup.setResolver(resolver);
			// Not dnsjava's shared default cache, which may hold another resolver's answer.
			lookup.setCache(null);
			Record[] record = lookup.run();
			resp.records = toAkaRecord(record);
		} finally {
			// Set in finally so the result code is filled even when the lookup fails after
			// creating the resolver.
			resp.resultCode = lookup.getResult();
		}
		
		return resp;
	}
	
	private DnsLookupResult.DnsRecord[] toAkaRecord(Record[] records) {
		DnsLookupResult.DnsRecord[] ret = null;
		
		// A failed lookup returns null records, which stays null rather than an empty array.
		if(records != null) {
			ret = new DnsLookupResult.DnsRecord[records.length];
			
			int ix = 0;
			for(Record r : records) {
				ret[ix++] = new DnsLookupResult.DnsRecord(r.rdataToString(), r.getTTL());
			}
		}
		
		return ret;
	}
}
