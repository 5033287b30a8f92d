/*
 * Resolves a host name into two address lists for a connection attempt, running the A and AAAA
 * lookups in parallel. The first family to answer with addresses becomes the first list and the
 * other becomes the fallback. With resolver type 1, and either no local DNS server or an Android
 * release before Lollipop, it uses the platform resolver once and returns. Otherwise each family
 * is served from a short-lived static cache or by a LookupTask on AkaURLConnection's executor, and
 * every outcome passes through deliverResult, which sets the fields under this object's monitor.
 * resolve() blocks until a first list exists or both lookups have failed; awaitAddresses() blocks
 * until finished is set.
 */
package com.akamai.android.sdk.net;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/*
 *  DnsResolver class contain resolve and getaddress methods used to resolve via dns.
 *
 */
class DnsResolver {

    /**
     * Shared by every resolver: one cache for the device's local DNS server and one for the
     * configured server, each keyed by host and query type.
     */
    private static final DnsCache localDnsCache = new DnsCache(10);
    private static final DnsCache publicDnsCache = new DnsCache(10);

    /**
     * The first non-empty list delivered, from whichever family answered first.
     */
    private List<String> addresses;
    private boolean resultIsIpv4;
    /**
     * The second non-empty list. It stays null when the other family fails or comes back empty,
     * and then awaitAddresses throws error or returns an empty list.
     */
    private List<String> fallbackAddresses;
    private boolean fallbackIsIpv4;
    /**
     * The first IOException reported by a lookup; later errors do not replace it.
     */
    private IOException error;
    /**
     * Counts lookups that returned no addresses; reaching 2 means both families failed.
     */
    private int failureCount = 0;
    /**
     * Set by the second success, by any failure, or by the platform path; awaitAddresses waits on
     * it.
     */
    private transient volatile boolean finished;
    /**
     * Set by the first success or by the second failure; resolve waits on it.
     */
    private transient volatile boolean hasResult;

    private final String hostname;
    private final ConnectionAttempt config;

    /**
     * A separate monitor on which an early AAAA delivery waits briefly for the A result.
     */
    private final Object waitLock = new Object();
    /**
     * Set when the A lookup came back empty, so the AAAA delivery skips its wait.
     */
    private boolean ipv4Empty;

    /**
     * DnsResolver Constructor, it takes ConnectionAttempt and hostname
     */
    public DnsResolver(ConnectionAttempt config, String hostname) {
        this.config = config;
        this.hostname = hostname;
    }

    /**
     * resolve method
     * @throws IOException
     */
    public void resolve() throws IOException {
        int sdkInt = Build.VERSION.SDK_INT;
        List<String> addresses = new ArrayList<>();

        String dnsServer = config.dnsServer;
        // Type 1 replaces config.dnsServer with the device's local DNS server.
        if (config.resolverType == 1) {
            dnsServer = VocAccelerator.getInstance().getNetUtils().getLocalDns();
            // The platform resolver returns both families in one list, and UnknownHostException
            // propagates out of resolve. This path sets finished but not hasResult and returns
            // without waiting, so awaitAddresses then returns an empty list at once.
            if (dnsServer.isEmpty() || sdkInt < Build.VERSION_CODES.LOLLIPOP) {
                InetAddress[] inetAddresses = InetAddress.getAllByName(hostname);
                if (inetAddresses != null) {
                    for (InetAddress inetAddress : inetAddresses) {
                        addresses.add(inetAddress.getHostAddress());
                    }
                }
                this.addresses = addresses;
                finished = true;
                return;
            }
        }

        List<String> cachedV4Result;
        List<String> cachedV6Result;
        if (config.resolverType == 1) {
            cachedV4Result = localDnsCache.get(hostname, DnsLookupResult.QUERY_IPV4);
            cachedV6Result = localDnsCache.get(hostname, DnsLookupResult.QUERY_IPV6);
        } else {
            cachedV4Result = publicDnsCache.get(hostname, DnsLookupResult.QUERY_IPV4);
            cachedV6Result = publicDnsCache.get(hostname, DnsLookupResult.QUERY_IPV6);
        }

        // A cache hit is delivered synchronously on this thread. A cached empty list counts as a
        // failure in deliverResult. A miss schedules a network lookup.
        if (cachedV4Result == null) {
            AkaURLConnection.executor.submit(new LookupTask(dnsServer, DnsLookupResult.QUERY_IPV4));
        } else {
            LookupTask task = new LookupTask(dnsServer, DnsLookupResult.QUERY_IPV4);
            task.addresses = cachedV4Result;
            if (!cachedV4Result.isEmpty()) {
                task.resultCode = DnsLookupResult.RESULT_OK;
            } else {
                task.resultCode = DnsLookupResult.RESULT_EMPTY;
            }
            deliverResult(task);
        }

        if (cachedV6Result == null) {
            AkaURLConnection.executor.submit(new LookupTask(dnsServer, DnsLookupResult.QUERY_IPV6));
        } else {
            LookupTask task = new LookupTask(dnsServer, DnsLookupResult.QUERY_IPV6);
            task.addresses = cachedV6Result;
            if (!cachedV6Result.isEmpty()) {
                task.resultCode = DnsLookupResult.RESULT_OK;
            } else {
                task.resultCode = DnsLookupResult.RESULT_EMPTY;
            }
            deliverResult(task);
        }
        // deliverResult calls notifyAll when the first list arrives or the second failure is
        // counted. Interrupts are swallowed and the loop keeps waiting.
        synchronized (this){
            while (!hasResult){
                try {
                    wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * getAddress Method
     */
    public List<String> getAddresses() {
        // Never null; an empty list stands for no result.
        return this.addresses == null ? new ArrayList<String>(0) : this.addresses;
    }

    /**
     * Method returns the address type (Ipv4 or Ipv6)
     */
    public boolean isResultIpv4() {
        return resultIsIpv4;
    }

    public boolean isFallbackIpv4() {
        return fallbackIsIpv4;
    }

    /**
     * Because any failure sets finished, this can return before the other family answers. Example:
     * if AAAA fails first, this returns at once with the AAAA error or an empty list.
     */
    public List<String> awaitAddresses() throws IOException {
        synchronized (this) {
            while (!finished) {
                try {
                    wait();
                } catch (InterruptedException e) {}
            }
        }
        if (this.fallbackAddresses == null) {
            if (this.error != null) {
                throw this.error;
            }
            return new ArrayList<String>(0);
        }
        return this.fallbackAddresses;
    }

    // "Primary" is the AAAA family: its tries are reported as v6 (AkaURLConnection.reportStats).
    List<String> getFirstAddresses() { return getAddresses(); }
    boolean isFirstListPrimary() { return !isResultIpv4(); }
    List<String> getSecondAddresses() throws IOException { return awaitAddresses(); }
    boolean isSecondListPrimary() { return !isFallbackIpv4(); }

    /**
     * Called from lookup threads and from resolve on cache hits; the first non-empty list takes
     * the first slot and a later one becomes the fallback.
     */
    void deliverResult(LookupTask thisLookup) {
        boolean thisIsIpv4 = thisLookup.queryType == DnsLookupResult.QUERY_IPV4;
        if (!thisLookup.addresses.isEmpty()) {
            if (!thisIsIpv4) {
                // Only an AAAA answer that finds no first list yet waits, for at most 25 ms. The
                // hasResult check below then decides which slot it takes.
                boolean shouldWaitForIpv4 = false;
                synchronized (this) {
                    shouldWaitForIpv4 = !hasResult;
                }
                if (shouldWaitForIpv4) {
                    synchronized (waitLock) {
                        if (!ipv4Empty) {
                            // give the IPv4 lookup a short moment to finish first
                            try {
                                waitLock.wait(25);
                            } catch (InterruptedException e) {}
                        }
                    }
                }
            }
            boolean isFirstResult = false;
            synchronized (this) {
                if (!hasResult) {
                    hasResult = true;
                    resultIsIpv4 = thisIsIpv4;
                    addresses = thisLookup.addresses;
                    isFirstResult = true;
                    notifyAll();
                }
            }
            if (!isFirstResult) {
                synchronized (this) {
                    fallbackAddresses = thisLookup.addresses;
                    fallbackIsIpv4 = thisIsIpv4;
                    finished = true;
                    notifyAll();
                }
            } else if (thisIsIpv4) {
                // Wakes an AAAA delivery that may be waiting on waitLock, since the first slot is
                // now taken.
                synchronized (waitLock) {
                    waitLock.notifyAll();
                }
            }
        } else {
            // Only an A result with RESULT_EMPTY sets this flag; an A lookup that failed with an
            // error still lets an AAAA answer wait out the full 25 ms.
            if (thisIsIpv4 && thisLookup.resultCode == DnsLookupResult.RESULT_EMPTY) {
                synchronized (waitLock) {
                    ipv4Empty = true;
                    waitLock.notifyAll();
                }
            }
            synchronized (this) {
                failureCount++;
                finished = true;
                if (error == null && thisLookup.error != null) {
                    error = thisLookup.error;
                }
                // Example: both lookups return RESULT_UNKNOWN_HOST, so failureCount reaches 2 and
                // resolve wakes with addresses still null; awaitAddresses then throws the first
                // UnknownHostException.
                if (failureCount==2){
                    hasResult = true;
                }
                notifyAll();
            }
        }
    }

    private static class DnsCache {
        /**
         * A 10-second lifetime, used for cached empty answers.
         */
        static final long TTL_MILLIS = TimeUnit.SECONDS.toMillis(10);

        private final ConcurrentHashMap<CacheKey, CacheEntry> entries;

        DnsCache(int initialCapacity) {
            entries = new ConcurrentHashMap<>(initialCapacity);
        }

        void put(String host, int queryType, List<String> addresses, long ttlMillis) {
            CacheKey key = new CacheKey(host, queryType);
            // Expiry is stored as absolute wall-clock time, now plus ttlMillis. A later put for
            // the same host and type replaces the entry.
            CacheEntry entry = new CacheEntry(addresses, System.currentTimeMillis() + ttlMillis);
            entries.put(key, entry);
        }

        List<String> get(String host, int queryType) {
            long time = System.currentTimeMillis();
            CacheKey key = new CacheKey(host, queryType);
            CacheEntry entry = entries.get(key);
            // Expired entries stay in the map and are only reported as misses. The strict
            // comparison means an entry expiring exactly now still counts as live.
            if (entry == null || entry.expiresAt < time) {
                return null;
            }
            return entry.addresses;
        }

        private class CacheKey {
            String host;
            int queryType;

            CacheKey(String host, int queryType) {
                this.host = host;
                this.queryType = queryType;
            }

            @Override
            public int hashCode() {
                // Hashes the combined "host/queryType" string, which agrees with equals comparing
                // both fields.
                return ((host+"/"+queryType).hashCode());
            }

            @Override
            public boolean equals(Object other) {
                if (other == null || !(other instanceof CacheKey)) {
                    return false;
                }

                CacheKey o = (CacheKey) other;
                return host.equals(o.host) && queryType == o.queryType;
            }
        }

        private class CacheEntry {
            List<String> addresses;
            long expiresAt;

            CacheEntry(List<String> addresses, long expiresAt) {
                this.addresses = addresses;
                this.expiresAt = expiresAt;
            }
        }
    }

    /**
     * One A or AAAA query. It runs on the executor, or resolve fills it from a cache hit; in both
     * cases it ends in deliverResult.
     */
    private class LookupTask implements Runnable {
        final String dnsServer;
        final int queryType;

        List<String> addresses;
        /**
         * Stays -1 unless set from a response without records or from a cache hit.
         */
        int resultCode = -1;
        IOException error;

        LookupTask(String dnsServer, int queryType) {
            this.dnsServer = dnsServer;
            this.queryType = queryType;
        }

        @Override
        public void run() {
            addresses = new ArrayList<>(2);
            try {
                DnsLookup wrapper = DnsLookupResult.dnsLookup;
                // With no DnsLookup installed, multi-path support is switched off and an empty
                // list with no error is delivered, which counts as a failure.
                if (wrapper != null) {
                    DnsLookupResult.DnsResponse r = wrapper.getResponse(DnsResolver.this.hostname, queryType, dnsServer);
                    if (r.records != null) {
                        // The longest TTL of the records, in seconds.
                        long longestTtl = Long.MIN_VALUE;
                        for (DnsLookupResult.DnsRecord record: r.records) {
                            addresses.add(record.address);
                            if (record.ttl > longestTtl) {
                                longestTtl = record.ttl;
                            }
                        }
                        // Example: record TTLs of 30 and 300 seconds cache the list for 300000 ms.
                        // An empty record array leaves longestTtl at Long.MIN_VALUE and nothing is
                        // cached.
                        if (longestTtl > 0) {
                            cacheResult(TimeUnit.SECONDS.toMillis(longestTtl));
                        }
                    } else {
                        resultCode = r.resultCode;
                        // Thrown here and stored by the catch below as this task's error, which
                        // deliverResult keeps if it is the first error.
                        if (resultCode == DnsLookupResult.RESULT_UNKNOWN_HOST) {
                            throw new UnknownHostException("Unable to resolve host: " + DnsResolver.this.hostname);
                        }
                        // Caching empty answers for 10 seconds lets repeated lookups of a name
                        // with no records of this type skip the network.
                        if (resultCode == DnsLookupResult.RESULT_EMPTY) {
                            cacheResult(DnsCache.TTL_MILLIS);
                        }
                    }
                } else {
                    AkaURLConnection.multiPathSupported = false;
                }
            } catch (IOException e) {
                error = e;
            } finally {
                deliverResult(this);
            }
        }

        /**
         * The write is queued on the accelerator's task runner, so it can land after
         * deliverResult. It stores the same list object that deliverResult received.
         */
        private void cacheResult(final long ttlMillis) {
            VocAccelerator.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    if (config.resolverType == 1) {
                        localDnsCache.put(DnsResolver.this.hostname, queryType, addresses, ttlMillis);
                    } else {
                        publicDnsCache.put(DnsResolver.this.hostname, queryType, addresses, ttlMillis);
                    }
                }
            });
        }
    }
}
