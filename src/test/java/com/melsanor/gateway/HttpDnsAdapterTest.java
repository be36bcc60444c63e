/*
 * Runs the example's DNS adapter against a MockWebServer. It checks that the host goes out as the
 * dn query parameter, and that both addresses come back in any order. It also checks that an empty
 * answer gives an empty list, that an HTTP 500 raises IOException, and that getInstance(url)
 * returns this same adapter.
 */
package com.melsanor.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class HttpDnsAdapterTest {

    @Test
    public void adapterResolvesThroughItsServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in queue order, so the three resolve calls below must stay in
            // this order: two addresses, then an empty body, then a 500.
            server.enqueue(new MockResponse().setBody("127.0.0.2;127.0.0.3"));
            server.enqueue(new MockResponse().setBody(""));
            server.enqueue(new MockResponse().setResponseCode(500));
            String url = server.url("/d").toString();
            // the example's smallest subclass of AbstractHttpDnsAdapter
            GatewayExample.DemoDnsAdapter adapter = new GatewayExample.DemoDnsAdapter(url);

            List<String> ips = adapter.resolve("api.example.test");
            assertEquals("/d?dn=api.example.test", server.takeRequest().getPath());
            assertEquals(2, ips.size());
            // Compared as sets because the adapter's sorter may reorder the addresses.
            assertEquals(new HashSet<>(Arrays.asList("127.0.0.2", "127.0.0.3")), new HashSet<>(ips));
            assertTrue(adapter.resolve("unknown.example.test").isEmpty());
            assertThrows(IOException.class, () -> adapter.resolve("api.example.test"));
            assertSame(adapter, AbstractHttpDnsAdapter.getInstance(url));
        }
    }
}
