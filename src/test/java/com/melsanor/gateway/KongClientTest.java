/*
 * Runs KongClient end to end against a MockWebServer started fresh for each test, checking each
 * recorded request as Kong's hmac-auth plugin would. assertSigned parses proxy-authorization and
 * recomputes the HMAC-SHA256 over the listed headers with the shared secret. It returns the signed
 * header names, and sha256Digest builds the expected digest header for a body. The tests cover
 * query encoding, the x-date format, digests for JSON, form and multipart bodies, the PUT, PATCH
 * and DELETE variants, an empty form, and the builder's required settings.
 */
package com.melsanor.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melsanor.gateway.internal.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KongClientTest {

    private static final String KEY = "demo-key";
    private static final String SECRET = "demo-secret";
    /**
     * Group 1 is the username, group 2 the signed header names separated by single spaces, group 3
     * the Base64 signature; the algorithm must be exactly hmac-sha256.
     */
    private static final Pattern AUTH = Pattern.compile(
            "hmac username=\"(.*)\", algorithm=\"hmac-sha256\", headers=\"(.*)\", signature=\"(.*)\"");

    private MockWebServer server;
    private KongClient client;

    @Before
    public void start() throws Exception {
        server = new MockWebServer();
        server.start();
        // The client points at the mock server's root, so request paths arrive as passed in, for
        // example /svc/view.
        client = new KongClient.Builder().kongUrl(server.url("/").toString()).appKey(KEY).appSecret(SECRET).build();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Checks proxy-authorization the way Kong's hmac-auth does and returns the signed header names. */
    private static List<String> assertSigned(RecordedRequest request) {
        Matcher m = AUTH.matcher(request.getHeader("proxy-authorization"));
        // The raw header is the failure message, so a mismatch shows what was sent.
        assertTrue(request.getHeader("proxy-authorization"), m.matches());
        assertEquals(KEY, m.group(1));
        List<String> names = new ArrayList<>(Arrays.asList(m.group(2).split(" ")));
        List<String> lines = new ArrayList<>();
        // Rebuilds the signing string in the listed order, one "name: value" line per header,
        // joined by newlines. A header absent from the request becomes "name: null", so the
        // signature check fails.
        for (String name : names) {
            lines.add(name + ": " + request.getHeader(name));
        }
        byte[] hmac = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, SECRET).hmac(String.join("\n", lines));
        assertEquals(Base64.encodeBase64String(hmac), m.group(3));
        // Returned in signing order so callers can check which headers the signature covers.
        return names;
    }

    private static String sha256Digest(byte[] body) {
        // Same form as the digest header: "SHA-256=" followed by the Base64 SHA-256 of the raw
        // body bytes.
        return "SHA-256=" + Base64.encodeBase64String(DigestUtils.sha256(body));
    }

    @Test
    public void getSendsQueryAndSignsDate() throws Exception {
        server.enqueue(new MockResponse());
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("id", 7);
        params.put("name", "a b");
        // The null-valued skip entry must be left out of the query, and the space in "a b" must go
        // out as %20, not +.
        params.put("skip", null);
        assertEquals(200, client.get("/svc/view", params).code());

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/svc/view?id=7&name=a%20b", request.getPath());
        // A GET has no body, so x-date is the only signed header.
        assertEquals(Collections.singletonList("x-date"), assertSigned(request));
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        // x-date is parsed back with a separate GMT formatter and must lie within 60000 ms of now.
        long sent = httpDate.parse(request.getHeader("x-date")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);
    }

    @Test
    public void xDateIsGmtWithTwoDigitDay() {
        // 2026-12-02T03:04:05Z
        assertEquals("Wed, 02 Dec 2026 03:04:05 GMT", DateUtil.getGmtTimeStr(new Date(1796180645000L)));
    }

    @Test
    public void jsonBodyIsDigestedAndSigned() throws Exception {
        server.enqueue(new MockResponse());
        // Non-ASCII text checks that the body goes out as UTF-8 and that the digest is taken over
        // those UTF-8 bytes.
        String json = "{\"name\":\"张三\"}";
        client.postTextBody("/svc/users", json);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/json;charset=UTF-8", request.getHeader("Content-Type"));
        assertEquals(json, request.getBody().readUtf8());
        assertEquals(sha256Digest(json.getBytes("UTF-8")), request.getHeader("digest"));
        List<String> signed = assertSigned(request);
        // Sorted because only which headers are signed is asserted, not the order KongClient lists
        // them in.
        Collections.sort(signed);
        assertEquals(Arrays.asList("digest", "x-date"), signed);
    }

    @Test
    public void formAndMultipartArriveWithTheirFields() throws Exception {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("user", "tom");
        fields.put("age", 3);
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        client.postForm("/svc/form", fields);
        client.postMultipartForm("/svc/upload", fields);

        RecordedRequest form = server.takeRequest();
        // Read once into bytes, because reading the recorded body drains it; the bytes serve both
        // the text and the digest check.
        byte[] formBody = form.getBody().readByteArray();
        // LinkedHashMap keeps user before age, and the Integer 3 goes out as "3".
        assertEquals("user=tom&age=3", new String(formBody, "UTF-8"));
        assertEquals(sha256Digest(formBody), form.getHeader("digest"));
        assertSigned(form);

        RecordedRequest multipart = server.takeRequest();
        assertTrue(multipart.getHeader("Content-Type").startsWith("multipart/form-data"));
        byte[] multipartBody = multipart.getBody().readByteArray();
        String text = new String(multipartBody, "UTF-8");
        // The multipart boundary varies, so only field names and values are looked for.
        assertTrue(text, text.contains("name=\"user\"") && text.contains("tom") && text.contains("name=\"age\""));
        assertEquals(sha256Digest(multipartBody), multipart.getHeader("digest"));
        assertSigned(multipart);
    }

    @Test
    public void putPatchDeleteGoOutWithTheirMethod() throws Exception {
        Map<String, Object> fields = Collections.<String, Object>singletonMap("k", "v");
        // Each call needs its own queued response; MockWebServer's default dispatcher waits for
        // one, so a missing response would hang that call.
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse());
        }
        client.putForm("/r", fields);
        client.putTextBody("/r", "{}");
        client.patchForm("/r", fields);
        client.patchTextBody("/r", "{}");
        client.deleteForm("/r", fields);
        client.deleteTextBody("/r", "{}");
        for (String method : new String[]{"PUT", "PUT", "PATCH", "PATCH", "DELETE", "DELETE"}) {
            RecordedRequest request = server.takeRequest();
            assertEquals(method, request.getMethod());
            assertSigned(request);
        }
    }

    @Test
    public void emptyFormSendsNoDigest() throws Exception {
        server.enqueue(new MockResponse());
        client.postForm("/svc/form", Collections.<String, Object>emptyMap());

        RecordedRequest request = server.takeRequest();
        // An empty body gets no digest header, which leaves x-date as the only signed header.
        assertNull(request.getHeader("digest"));
        assertEquals(Collections.singletonList("x-date"), assertSigned(request));
    }

    @Test
    public void builderRefusesMissingUrlKeyOrSecret() {
        // Each builder leaves out exactly one of kongUrl, appKey or appSecret, and that omission
        // alone must make build fail.
        assertThrows(IllegalStateException.class, () -> new KongClient.Builder().appKey(KEY).appSecret(SECRET).build());
        assertThrows(IllegalStateException.class, () -> new KongClient.Builder().kongUrl("http://localhost/").appSecret(SECRET).build());
        assertThrows(IllegalStateException.class, () -> new KongClient.Builder().kongUrl("http://localhost/").appKey(KEY).build());
    }
}
