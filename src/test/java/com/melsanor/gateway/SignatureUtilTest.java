/*
 * Tests SignatureUtil's server-side checks on Spring MockHttpServletRequests. The signed helper
 * builds requests in the format validate reads. x-date holds epoch milliseconds, and x-digest
 * holds the parameter digest, or "none" when there are no parameters. Proxy-Authorization holds
 * the signed header names, a comma, then the Base64 HMAC-SHA256 of the two header lines.
 */
package com.melsanor.gateway;

import static org.junit.Assert.assertEquals;

import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class SignatureUtilTest {

    private static final String SECRET = "demo-secret";

    /** A request signed the way validate expects, its parameters set before signing. */
    private static MockHttpServletRequest signed(long date, String secret, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/svc");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        String digest = params.length == 0 ? "none"
                : SignatureUtil.getBodyDigest(new TreeMap<String, Object[]>(request.getParameterMap()));
        String toSign = "x-date: " + date + "\nx-digest: " + digest;
        String signature = Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secret).hmac(toSign));
        request.addHeader("x-date", String.valueOf(date));
        request.addHeader("x-digest", digest);
        request.addHeader("Proxy-Authorization", "x-date x-digest," + signature);
        return request;
    }

    @Test
    public void bodyDigestCoversSortedEncodedParameters() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("b", "2", "1");
        request.addParameter("a", "x y");
        // Worked example: names sorted, a before b. b's values are sorted to 1, 2 even though they
        // were added as 2, 1. The space in "x y" becomes +, and pairs are joined with &. The
        // digest is plain Base64 with no "SHA-256=" prefix.
        String expected = Base64.encodeBase64String(DigestUtils.sha256("a=x+y&b=1&b=2"));
        assertEquals(expected, SignatureUtil.getBodyDigest(new TreeMap<String, Object[]>(request.getParameterMap())));
    }

    @Test
    public void validateAcceptsSignedRequest() {
        MockHttpServletRequest request = signed(System.currentTimeMillis(), SECRET, "id", "7", "name", "tom");
        assertEquals(SignatureUtil.SUCCESS, SignatureUtil.validate(request, SECRET));
    }

    @Test
    public void validateNamesEachFault() {
        long now = System.currentTimeMillis();
        assertEquals(SignatureUtil.INVALID_DATE,
                SignatureUtil.validate(signed(now - 301000, SECRET, "id", "7"), SECRET));

        MockHttpServletRequest tampered = signed(now, SECRET, "id", "7");
        // Changing a parameter after signing makes the recomputed digest differ from the x-digest
        // header.
        tampered.setParameter("id", "8");
        assertEquals(SignatureUtil.INVALID_BODY_DIGEST, SignatureUtil.validate(tampered, SECRET));

        // With no parameters the helper sends x-digest "none", which validate reports as
        // INVALID_REQUEST_BODY.
        assertEquals(SignatureUtil.INVALID_REQUEST_BODY, SignatureUtil.validate(signed(now, SECRET), SECRET));

        assertEquals(SignatureUtil.INVALID_AUTH_HEADER,
                SignatureUtil.validate(signed(now, "other-secret", "id", "7"), SECRET));

        MockHttpServletRequest recased = signed(now, SECRET, "id", "7");
        String auth = recased.getHeader("Proxy-Authorization");
        recased.removeHeader("Proxy-Authorization");
        // The same signature in upper case is refused, so the signature comparison is
        // case-sensitive.
        recased.addHeader("Proxy-Authorization", "x-date x-digest," + auth.substring(auth.indexOf(',') + 1).toUpperCase());
        assertEquals(SignatureUtil.INVALID_AUTH_HEADER, SignatureUtil.validate(recased, SECRET));
    }
}
