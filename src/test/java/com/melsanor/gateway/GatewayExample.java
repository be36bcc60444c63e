package com.melsanor.gateway;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * The library's example: a signed GET and a JSON POST through Kong, then a host resolved through an HTTP DNS server.
 * Run: mvn -q test-compile exec:java -Dexec.args="<kongUrl> <appKey> <appSecret> <httpDnsUrl>"
 */
public class GatewayExample {

    /**
     * Smallest subclass of AbstractHttpDnsAdapter: resolve only forwards to getHttpDnsResolver().
     */
    static class DemoDnsAdapter extends AbstractHttpDnsAdapter {
        DemoDnsAdapter(String httpDnsServerUrl) {
            super(httpDnsServerUrl);
        }

        List<String> resolve(String host) throws IOException {
            return getHttpDnsResolver().resolve(host);
        }
    }

    public static void main(String[] args) throws IOException {
        // Arguments: Kong URL, app key, app secret, HTTP DNS server URL. A missing one throws
        // ArrayIndexOutOfBoundsException.
        KongClient client = new KongClient.Builder().kongUrl(args[0]).appKey(args[1]).appSecret(args[2]).build();

        // LinkedHashMap keeps id before name, so the query string keeps that order.
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("id", 7);
        query.put("name", "tom");
        // try-with-resources closes each response so its connection is released.
        try (Response response = client.get("/demo/users", query)) {
            System.out.println("GET " + response.code() + "\n" + response.body().string());
        }
        try (Response response = client.postTextBody("/demo/users", "{\"name\":\"tom\",\"age\":3}")) {
            System.out.println("POST " + response.code() + "\n" + response.body().string());
        }

        System.out.println("localhost: " + new DemoDnsAdapter(args[3]).resolve("localhost"));
    }
}
