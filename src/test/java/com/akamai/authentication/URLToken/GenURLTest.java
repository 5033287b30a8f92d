/*
 * Runs the genURL and sample command-line programs in child JVMs and checks their output and exit
 * codes. run starts a java process on the test's own class path, merges stderr into stdout and
 * stores the exit status in a field. Each assertion reads exitCode right after its own run call.
 */
package com.akamai.authentication.URLToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Runs the command-line mains in their own JVM, since genURL ends with System.exit. */
public class GenURLTest {

    /**
     * Holds the exit status of the most recent run call, so it has to be checked before the next
     * run.
     */
    private int exitCode;

    private String run(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // With the streams merged, error and usage text land in the returned string as well.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // Reads all output before waitFor, so the child can't stall on a full pipe.
            in.transferTo(out);
        }
        exitCode = p.waitFor();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void printsTheSignedUrl() throws Exception {
        String out = run("com.akamai.authentication.URLToken.genURL", "-u", "/index.html?x=1", "-s", "secret", "-w", "60");
        assertEquals(0, exitCode);
        // The signed URL appends &__gda__= because the path already has a query; the token is
        // digits, '_', then 64 lowercase hex characters.
        assertTrue(out, out.matches("(?s)URL: /index\\.html\\?x=1&__gda__=[0-9]+_[0-9a-f]{64}\\s*"));
    }

    @Test
    public void noOrUnknownArgumentsPrintHelpAndExit2() throws Exception {
        String out = run("com.akamai.authentication.URLToken.genURL");
        assertEquals(2, exitCode);
        assertTrue(out, out.contains("usage:"));
        out = run("com.akamai.authentication.URLToken.genURL", "-u", "/a", "-z");
        assertEquals(2, exitCode);
        assertTrue(out, out.contains("Unrecognized command-line argument: -z"));
        // A window value that isn't a number is also refused with exit code 2.
        run("com.akamai.authentication.URLToken.genURL", "-w", "soon");
        assertEquals(2, exitCode);
    }

    @Test
    public void versionAndMissingSalt() throws Exception {
        String out = run("com.akamai.authentication.URLToken.genURL", "-v");
        assertEquals(0, exitCode);
        assertTrue(out, out.contains("generator version " + URLTokenFactory.getVersion()));
        // With no salt the program still exits 0 but prints the IllegalArgumentException in its
        // error line.
        out = run("com.akamai.authentication.URLToken.genURL", "-u", "/a.html");
        assertEquals(0, exitCode);
        assertTrue(out, out.contains("Error executing command: java.lang.IllegalArgumentException"));
    }

    @Test
    public void samplePrintsFourExamples() throws Exception {
        // Taken before the run, in seconds, so the expiry of example 3 can be bounded from both
        // sides.
        long start = System.currentTimeMillis() / 1000;
        String out = run("com.akamai.authentication.URLToken.sample");
        assertEquals(0, exitCode);
        List<String> urls = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.contains("__gda__=")) urls.add(line.trim());
        }
        assertEquals(4, urls.size());
        // Example #3 starts now and expires 20 s later.
        long expiry = Long.parseLong(urls.get(2).replaceAll(".*__gda__=(\\d+)_.*", "$1"));
        // The expiry must lie between start + 20 and the time after the run + 20.
        assertTrue(expiry >= start + 20 && expiry <= System.currentTimeMillis() / 1000 + 20);
        // Example 4 uses a fixed start time, so its expiry is 1073513777 + 20 = 1073513797.
        assertTrue(urls.get(3), urls.get(3).startsWith("URL:        /index.html?xxx=yyy&__gda__=1073513797_"));
    }
}
