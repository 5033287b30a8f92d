/*
 * Unit tests for URLTokenFactory.generateURL, which appends a token of the form expiry_hash to a
 * URL. The expiry is the given start time plus the window, in seconds, and the hash is 64
 * lowercase hex characters that depend on the path, window, salt and the optional extra string.
 * The tests cover how the token joins a query, start time zero, the extension flag and refused
 * input.
 */
package com.akamai.authentication.URLToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class URLTokenFactoryTest {

    private final URLTokenFactory factory = new URLTokenFactory();

    private static String token(String signedUrl) {
        // Takes everything after the last '=', which is the token as long as the token itself
        // contains no '='.
        return signedUrl.substring(signedUrl.lastIndexOf('=') + 1);
    }

    @Test
    public void tokenCarriesExpiryAndIsDeterministic() {
        String url = factory.generateURL("/a/14.html", null, 20, "abc123", "ef057cd3b", 1073513777);
        // The expiry is the start time plus the window: 1073513777 + 20 = 1073513797.
        assertTrue(url, url.matches("/a/14\\.html\\?__gda__=1073513797_[0-9a-f]{64}"));
        // With the extension flag false, the seven-argument overload gives the same URL as the
        // six-argument one, and equal input gives the same token.
        assertEquals(url, factory.generateURL("/a/14.html", null, 20, "abc123", "ef057cd3b", 1073513777, false));
    }

    @Test
    public void everySignedInputChangesTheHash() {
        String base = token(factory.generateURL("/a/14.html", null, 20, "abc123", "ef057cd3b", 1073513777));
        // Keeps the hash part from '_' on, so the loop compares hashes only, not expiries.
        String hash = base.substring(base.indexOf('_'));
        for (String other : new String[] {
                factory.generateURL("/a/14.html", null, 20, "abc123", 1073513777),
                factory.generateURL("/a/15.html", null, 20, "abc123", "ef057cd3b", 1073513777),
                factory.generateURL("/a/14.html", null, 20, "abc124", "ef057cd3b", 1073513777),
                factory.generateURL("/a/14.html", null, 21, "abc123", "ef057cd3b", 1073513777)}) {
            String t = token(other);
            // Each variant changes one input: the missing extra string, the path, the salt or the
            // window; all of them must give a different hash.
            assertNotEquals(other, hash, t.substring(t.indexOf('_')));
        }
    }

    @Test
    public void tokenJoinsAnExistingQueryUnderTheGivenParam() {
        assertTrue(factory.generateURL("/index.html?xxx=yyy", null, 20, "abc123", 1073513777)
                .startsWith("/index.html?xxx=yyy&__gda__=1073513797_"));
        // A non-null parameter name replaces __gda__, and with no existing query the token starts
        // with '?'.
        assertTrue(factory.generateURL("/index.html", "tok", 20, "abc123", 1073513777)
                .startsWith("/index.html?tok=1073513797_"));
    }

    @Test
    public void timeZeroMeansNow() {
        long before = System.currentTimeMillis() / 1000;
        String t = token(factory.generateURL("/a.html", null, 60, "abc123", 0));
        long expiry = Long.parseLong(t.substring(0, t.indexOf('_')));
        // A start time of 0 is replaced by the current time, so the expiry falls 60 seconds after
        // a time taken during the call.
        assertTrue(expiry >= before + 60 && expiry <= System.currentTimeMillis() / 1000 + 60);
    }

    @Test
    public void extensionFixRepeatsTheFileExtension() {
        // With the flag set, the file extension ".mp4" is appended to the query as &ext=.mp4.
        assertTrue(factory.generateURL("/v/clip.mp4?a=1", null, 20, "abc123", null, 1073513777, true)
                .endsWith("&ext=.mp4"));
        // Here the only dot is in a directory name, so no ext parameter is added.
        assertTrue(factory.generateURL("/v.d/clip", null, 20, "abc123", null, 1073513777, true)
                .matches("/v\\.d/clip\\?__gda__=[0-9]+_[0-9a-f]{64}"));
    }

    @Test
    public void missingUrlOrSaltIsRefused() {
        // A null or empty URL and a null or empty salt must each raise IllegalArgumentException.
        for (String[] in : new String[][] {{null, "s"}, {"", "s"}, {"/a", null}, {"/a", ""}}) {
            try {
                factory.generateURL(in[0], null, 20, in[1], 1073513777);
                throw new AssertionError("accepted " + in[0] + "," + in[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
