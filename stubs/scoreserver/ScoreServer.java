/*
 * Stand-in for Game A's online score server, which can't be had. A plain HTTP server on localhost
 * that keeps the submitted names and scores in memory and answers the best of them, in a plain
 * protocol of its own:
 *   GET /submit?name=NAME&score=N   stores the score; answers one line "RANK r OF n"
 *   GET /top                        answers up to ten lines "NAME SCORE", best first
 * Run: java -cp target/classes scoreserver.ScoreServer [port]   (port 8421 by default)
 */
package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

    private final Vector names = new Vector();
    private final Vector scores = new Vector();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8421);
        System.out.println("score server on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts a server on localhost; port 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        StringBuffer answer = new StringBuffer();
        if (path.equals("/submit") && query != null) {
            String name = "";
            int score = 0;
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                String[] pair = pairs[i].split("=", 2);
                String value = pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "";
                if (pair[0].equals("name")) {
                    name = value.trim();
                } else if (pair[0].equals("score")) {
                    score = Integer.parseInt(value);
                }
            }
            // Kept best first; an equal score goes below the ones sent before it.
            int rank = 0;
            while (rank < scores.size() && ((Integer) scores.elementAt(rank)).intValue() >= score) {
                rank++;
            }
            names.insertElementAt(name, rank);
            scores.insertElementAt(new Integer(score), rank);
            answer.append("RANK " + (rank + 1) + " OF " + scores.size() + "\n");
        } else if (path.equals("/top")) {
            for (int i = 0; i < scores.size() && i < 10; i++) {
                answer.append(names.elementAt(i) + " " + scores.elementAt(i) + "\n");
            }
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
