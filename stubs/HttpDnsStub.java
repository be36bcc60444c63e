// Stand-in for an HTTP DNS server, for trying AbstractHttpDnsAdapter on a machine without one.
// GET /d?dn=<host> answers the host's addresses as this machine resolves them, separated by ';'
// (an unknown host gets an empty body).
// Start: java stubs/HttpDnsStub.java <port>   (listens on localhost only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

public class HttpDnsStub {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java stubs/HttpDnsStub.java <port>");
            System.exit(2);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/d", HttpDnsStub::handle);
        server.start();
        System.out.println("HTTP DNS stand-in listening on http://localhost:" + args[0] + "/d");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("dn=")) {
                host = URLDecoder.decode(pair.substring(3), "UTF-8");
            }
        }
        if (host == null || host.isEmpty()) {
            send(exchange, 400, "missing dn");
            return;
        }
        StringJoiner ips = new StringJoiner(";");
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.add(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            // unknown host: empty answer
        }
        send(exchange, 200, ips.toString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
