/*
 * Stand-in for the Widevine licence server that a feed's keyServerUrl names. No licence server
 * can be had here, so this one takes each key request and refuses it with 403 Forbidden: it
 * issues no licences. It listens on 127.0.0.1 only.
 *
 * Run: java -cp target/classes:$HOME/.m2/repository/org/nanohttpd/nanohttpd/2.3.1/nanohttpd-2.3.1.jar standin.LicenceServer [port]
 */
package standin;

import java.io.IOException;
import java.util.HashMap;

import fi.iki.elonen.NanoHTTPD;

public class LicenceServer extends NanoHTTPD {

    public LicenceServer(int port) {
        super("127.0.0.1", port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // The key request body is read in full so that the client's POST completes.
            session.parseBody(new HashMap<String, String>());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "bad key request");
        }
        // Only a request whose body parses reaches this 403; a failing one gets 400.
        return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "licence refused");
    }

    public static void main(String[] args) throws IOException {
        LicenceServer server = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.getListeningPort() + "/");
    }
}
