// Stand-in for a Kong API gateway with the hmac-auth plugin, for trying KongClient on a machine without Kong.
// It checks each request's signature as the plugin does and, when it passes, answers as the upstream service
// would see it: the method and path with its query on the first line, then the body.
// Start: java stubs/KongStub.java <port> <username> <secret>   (listens on localhost only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KongStub {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final long CLOCK_SKEW_SECONDS = 300;

    private static final String UNAUTHORIZED = "Unauthorized";
    private static final String CANNOT_VERIFY = "HMAC signature cannot be verified";
    private static final String NO_MATCH = "HMAC signature does not match";

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/KongStub.java <port> <username> <secret>");
            System.exit(2);
        }
        String username = args[1];
        byte[] secret = args[2].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, username, secret);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "application/json", "{\"message\":\"An unexpected error occurred\"}");
            }
        });
        server.start();
        System.out.println("Kong stand-in listening on http://localhost:" + args[0] + "/ for " + username);
    }

    private static void handle(HttpExchange exchange, String username, byte[] secret) throws Exception {
        byte[] body = readAll(exchange);
        // Only Proxy-Authorization is read here; Kong's hmac-auth plugin also accepts the
        // credentials in the Authorization header.
        String auth = exchange.getRequestHeaders().getFirst("proxy-authorization");
        Map<String, String> params = new HashMap<>();
        if (auth != null && auth.startsWith("hmac ")) {
            Matcher m = PARAM.matcher(auth);
            while (m.find()) {
                params.put(m.group(1), m.group(2));
            }
        }
        // This stub accepts one fixed username and secret and only hmac-sha256. Kong looks up the
        // consumer's credential and also supports hmac-sha1, hmac-sha384 and hmac-sha512.
        if (!username.equals(params.get("username")) || !"hmac-sha256".equals(params.get("algorithm"))
                || params.get("headers") == null || params.get("signature") == null) {
            refuse(exchange, UNAUTHORIZED);
            return;
        }

        String date = exchange.getRequestHeaders().getFirst("x-date");
        if (date == null) {
            date = exchange.getRequestHeaders().getFirst("date");
        }
        Instant sent;
        try {
            sent = ZonedDateTime.parse(date, HTTP_DATE).toInstant();
        } catch (Exception e) {
            refuse(exchange, CANNOT_VERIFY);
            return;
        }
        if (Math.abs(Duration.between(sent, Instant.now()).getSeconds()) > CLOCK_SKEW_SECONDS) {
            refuse(exchange, CANNOT_VERIFY);
            return;
        }

        List<String> lines = new ArrayList<>();
        for (String name : params.get("headers").trim().split(" +")) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value == null) {
                refuse(exchange, CANNOT_VERIFY);
                return;
            }
            lines.add(name + ": " + value);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
        // Here a digest header is checked whenever it is present. Kong checks the body only when
        // the plugin's validate_request_body option is enabled.
        String digest = exchange.getRequestHeaders().getFirst("digest");
        boolean digestOk = digest == null || digest.equals("SHA-256=" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(body)));
        if (!digestOk || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                params.get("signature").getBytes(StandardCharsets.UTF_8))) {
            refuse(exchange, NO_MATCH);
            return;
        }

        String firstLine = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        send(exchange, 200, "text/plain; charset=utf-8",
                firstLine + "\n" + new String(body, StandardCharsets.UTF_8));
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static void refuse(HttpExchange exchange, String message) throws IOException {
        send(exchange, 401, "application/json; charset=utf-8", "{\"message\":\"" + message + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
