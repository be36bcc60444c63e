/*
 * Sends HTTP requests to a gateway through one shared OkHttp client, signing each with an
 * HMAC-SHA256 proxy-authorization header keyed by the app secret. The Builder collects connection
 * settings, the base URL and the credentials, and the private constructor turns them into a pooled
 * client. Each body method builds a form, multipart or JSON text body and hands it to
 * requestWithBody. That method stamps an x-date, adds a SHA-256 digest header when the body is
 * non-empty, signs those headers, and lets a RequestAction callback attach the body with the right
 * verb. get follows the same steps without a body, and every call runs synchronously and returns
 * the OkHttp Response to the caller.
 */
package com.melsanor.gateway;

import com.melsanor.gateway.internal.DateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * kong请求客户端
 */
public class KongClient {

    /**
     * Idle-connection limit for the pool; the Builder reads its default from kong.conn.maxIdle.
     * Keep-alive and all timeouts below are in milliseconds.
     */
    private final int maxConnections;
    private final long keepAliveDuration;
    private final long connectTimeout;
    private final long readTimeout;
    private final long writeTimeout;
    private final String appKey;
    private final String appSecret;
    private final HttpUrl kongBaseUrl;
    /**
     * Built once in the constructor and shared by every call, so requests reuse the pooled
     * connections.
     */
    private OkHttpClient okHttpClient;

    private final static String HTTP_GET = "GET";
    private final static String HTTP_POST = "POST";
    private final static String HTTP_PUT = "PUT";
    private final static String HTTP_DELETE = "DELETE";
    private final static String HTTP_PATCH = "PATCH";
    private final static String SPACE = " ";
    private final static String NEW_LINE = "\n";
    /**
     * Header that carries the timestamp; the same string is both signed and sent, so the two
     * always agree.
     */
    private final static String DATE_HEADER_NAME = "x-date";
    private final static String REQUESTLINE_HEADER_NAME = "request-line";
    private final static String AUTH_HEADER_NAME = "proxy-authorization";
    /**
     * Sent, and signed, only when the request body has a positive content length.
     */
    private final static String BODY_DIGEST_HEADER_NAME = "digest";
    private final static String COLON =":";
    /**
     * Filled in order with the app key, the space-separated names of the signed headers, and the
     * Base64 HMAC.
     */
    private final static String AUTH_HEADER_VALUE_FMT = "hmac username=\"%s\", algorithm=\"hmac-sha256\", headers=\"%s\", signature=\"%s\"";
    private final static String APPLICATION_JSON_UTF8 = "application/json;charset=UTF-8";

    /**
     * 带参数的构造方法
     * @param builder
     */
    private KongClient(Builder builder){
        this.maxConnections = builder.maxConnections;
        this.keepAliveDuration = builder.keepAliveDuration;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.writeTimeout = builder.writeTimeout;
        this.kongBaseUrl = builder.kongBaseUrl;
        this.appKey = builder.appKey;
        this.appSecret = builder.appSecret;
        // With the Builder defaults this keeps up to 100 idle connections for 600000 ms (ten
        // minutes), with a 60000 ms connect timeout and 10000 ms read and write timeouts.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectionPool(new ConnectionPool(maxConnections, keepAliveDuration, TimeUnit.MILLISECONDS))
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        this.okHttpClient = okHttpClientBuilder.build();
    }

    /**
     * get请求，适用于view
     * @param uri uri地址
     * @param paramMap 请求参数
     * @return
     * @throws IOException
     */
    public Response get(String uri, Map<String, Object> paramMap) throws IOException{
        // resolve applies standard URL reference resolution against the base: with base path /gw/,
        // "orders" becomes /gw/orders, while "/orders" replaces the path with /orders. If
        // resolution fails, requireNonNull throws NullPointerException before anything is sent.
        HttpUrl.Builder httpUrlBuilder = Objects.requireNonNull(kongBaseUrl.resolve(uri)).newBuilder();
        if(paramMap != null && !paramMap.isEmpty()){
            Set<Map.Entry<String,Object>> entries = paramMap.entrySet();
            for (Map.Entry<String,Object> entry:entries){
                // Entries with a null value are dropped and the rest are sent in their toString
                // form, so the map {id=5, q=null} yields ?id=5.
                if(entry.getValue() != null){
                    httpUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue().toString());
                }
            }
        }

        HttpUrl httpUrl = httpUrlBuilder.build();
        // The timestamp is formatted once and reused for both the signed map and the header.
        String gmtTimeStr = DateUtil.getGmtTimeStr(new Date());
        Map<String, String> needSignHeaderMap = new HashMap<>(1);
        needSignHeaderMap.put(DATE_HEADER_NAME, gmtTimeStr);
        // For GET only x-date goes into the signed map, since there is no body to digest.
        String authHeaderValue = getAuthHeaderValue(HTTP_GET, httpUrl.encodedPath(), needSignHeaderMap);
        Request request = new Request.Builder()
                .url(httpUrl)
                .addHeader(DATE_HEADER_NAME, gmtTimeStr)
                .addHeader(AUTH_HEADER_NAME, authHeaderValue)
                .build();
        // execute blocks the calling thread until the response arrives, or throws IOException on a
        // timeout or connection failure.
        Call call = okHttpClient.newCall(request);
        return call.execute();
    }

    /**
     * post请求，适用于传统表单提交
     * @param uri uri地址
     * @param paramMap 请求参数
     * @return
     * @throws IOException
     */
    public Response postForm(String uri, Map<String, Object> paramMap) throws IOException{
        RequestBody requestBody = getRequestBody(paramMap);
        // The anonymous RequestAction sets the builder's verb and body; the HTTP_* string passed
        // alongside it names the same verb.
        return requestWithBody(uri, HTTP_POST, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.post(requestBody);
            }
        });
    }

    /**
     * post请求，适用于文件上传
     * @param uri uri地址
     * @param paramMap 请求参数
     * @return
     * @throws IOException
     */
    public Response postMultipartForm(String uri, Map<String, Object> paramMap) throws IOException{
        // MultipartBody.Builder.build throws IllegalStateException when no part was added, so a
        // null, empty or all-null map fails here before any request is made.
        RequestBody requestBody = getMutilpartRequestBody(paramMap);
        return requestWithBody(uri, HTTP_POST, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.post(requestBody);
            }
        });
    }

    /**
     * post请求，适用于json请求
     * @param uri uri地址
     * @param bodyText json字符串
     * @return
     * @throws IOException
     */
    public Response postTextBody(String uri, String bodyText) throws IOException{
        RequestBody requestBody = getRequestBody(bodyText);
        return requestWithBody(uri, HTTP_POST, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.post(requestBody);
            }
        });
    }

    /**
     * patch请求,适用于传统表单提交
     * @param uri uri地址
     * @param paramMap 请求参数
     * @return
     * @throws IOException
     */
    public Response patchForm(String uri, Map<String, Object> paramMap) throws IOException{
        RequestBody requestBody = getRequestBody(paramMap);
        return requestWithBody(uri, HTTP_PATCH, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.patch(requestBody);
            }
        });
    }

    /**
     * patch请求，适用于json请求
     * @param uri
     * @param bodyText
     * @return
     * @throws IOException
     */
    public Response patchTextBody(String uri, String bodyText) throws IOException{
        RequestBody requestBody = getRequestBody(bodyText);
        return requestWithBody(uri, HTTP_PATCH, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.patch(requestBody);
            }
        });
    }

    /**
     * put请求，适用于传统表单提交
     * @param uri uri地址
     * @param paramMap 请求参数
     * @return
     * @throws IOException
     */
    public Response putForm(String uri, Map<String, Object> paramMap) throws IOException {
        RequestBody requestBody = getRequestBody(paramMap);
        return requestWithBody(uri, HTTP_PUT, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.put(requestBody);
            }
        });
    }

    /**
     * put请求，适用于json请求
     * @param uri uri地址
     * @param bodyText json字符串
     * @return
     * @throws IOException
     */
    public Response putTextBody(String uri, String bodyText) throws IOException{
        RequestBody requestBody = getRequestBody(bodyText);
        return requestWithBody(uri, HTTP_PUT, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.put(requestBody);
            }
        });
    }

    /**
     * delete请求，适用于传统表单提交
     * @param uri
     * @param paramMap
     * @return
     * @throws IOException
     */
    public Response deleteForm(String uri, Map<String, Object> paramMap) throws IOException{
        RequestBody requestBody = getRequestBody(paramMap);
        return requestWithBody(uri, HTTP_DELETE, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.delete(requestBody);
            }
        });
    }

    /**
     * delete请求，适用于json请求
     * @param uri uri地址
     * @param bodyText json字符串
     * @return
     * @throws IOException
     */
    public Response deleteTextBody(String uri, String bodyText) throws IOException{
        RequestBody requestBody = getRequestBody(bodyText);
        return requestWithBody(uri, HTTP_DELETE, requestBody, new RequestAction() {
            @Override
            public void method(Request.Builder requestBuilder, RequestBody requestBody) {
                requestBuilder.delete(requestBody);
            }
        });
    }

    /**
     * http请求
     * @param uri uri地址
     * @param httpMethod http请求方式,使用POST/PATCH/PUT/DELETE
     * @param requestBody 请求body
     * @param requestAction 请求方式
     * @return
     * @throws IOException
     */
    private Response requestWithBody(String uri, String httpMethod, RequestBody requestBody, RequestAction requestAction) throws IOException{
        // Shared path for every body-carrying method; the callers differ only in how the body is
        // built and which builder verb their RequestAction applies.
        HttpUrl httpUrl = Objects.requireNonNull(kongBaseUrl.resolve(uri));
        String gmtTimeStr = DateUtil.getGmtTimeStr(new Date());
        // Capacity two holds x-date plus the optional digest.
        Map<String, String> needSignHeaderMap = new HashMap<>(2);
        String bodyDigest = "";
        needSignHeaderMap.put(DATE_HEADER_NAME, gmtTimeStr);
        assert requestBody != null;
        // An empty form (null or empty map) or an empty text body has length zero, so it gets no
        // digest and only x-date is signed.
        if(requestBody.contentLength() > 0){
            // The digest is computed from the same RequestBody instance that is attached later, so
            // for multipart bodies the boundary inside the hashed bytes matches what is sent.
            bodyDigest = getBodyDigest(requestBody);
            needSignHeaderMap.put(BODY_DIGEST_HEADER_NAME, bodyDigest);
        }
        String authHeaderValue = getAuthHeaderValue(httpMethod, httpUrl.encodedPath(), needSignHeaderMap);
        Request.Builder builder = new Request.Builder();
        builder.url(httpUrl);
        builder.addHeader(DATE_HEADER_NAME, gmtTimeStr);
        builder.addHeader(AUTH_HEADER_NAME, authHeaderValue);
        // Same test as above, so the digest header is present exactly when it was included in the
        // signature.
        if(requestBody.contentLength() > 0){
            builder.addHeader(BODY_DIGEST_HEADER_NAME, bodyDigest);
        }

        // Must run before build, because the callback is what sets the method and body on this
        // builder; without it the request would default to GET.
        requestAction.method(builder, requestBody);
        Request request = builder.build();
        Call call = okHttpClient.newCall(request);
        return call.execute();
    }

    /**
     * 构造普通请求体requestBody
     * @param paramMap
     * @return
     */
    private RequestBody getRequestBody(Map<String, Object> paramMap){
        // Form-encoded body. A null map or null values contribute nothing, so a map with no usable
        // values gives a zero-length body.
        FormBody.Builder builder = new FormBody.Builder();
        if(paramMap != null && !paramMap.isEmpty()){
            Set<Map.Entry<String,Object>> entries = paramMap.entrySet();
            for (Map.Entry<String,Object> entry:entries){
                if(entry.getValue() != null){
                    builder.add(entry.getKey(),entry.getValue().toString());
                }
            }
        }
        return builder.build();
    }

    /**
     * 构造文件上传请求体requestBody
     * @param paramMap
     * @return
     */
    private RequestBody getMutilpartRequestBody(Map<String, Object> paramMap){
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if(paramMap != null && !paramMap.isEmpty()){
            Set<Map.Entry<String,Object>> entries = paramMap.entrySet();
            for (Map.Entry<String,Object> entry:entries){
                if(entry.getValue() != null){
                    builder.addFormDataPart(entry.getKey(),entry.getValue().toString());
                }
            }
        }
        return builder.build();
    }

    /**
     * 根据字符串构造请求体requestBody
     * @param bodyText
     * @return
     */
    private RequestBody getRequestBody(String bodyText){
        // Null text is treated as an empty JSON body, which then skips the digest.
        bodyText = bodyText == null ? "" : bodyText;
        return RequestBody.create(MediaType.parse(APPLICATION_JSON_UTF8) , bodyText);
    }

    /**
     * 生成签名请求头
     * @param httpMethod 请求的http method
     * @param uri
     * @param needSignHeaderMap 待签名的请求header Map，即authorization请求头headers字段指定的key-value
     * @return
     * @exception IllegalArgumentException needSignHeaderMap为空
     */
    private String getAuthHeaderValue(String httpMethod, String uri, Map<String, String> needSignHeaderMap){
        // Both callers put x-date in before calling, so this check fires only for a direct call
        // with an empty map.
        if(needSignHeaderMap == null || needSignHeaderMap.size() == 0){
            throw new IllegalArgumentException("签名header不能为空！");
        }
        StringBuilder plainTextSb = new StringBuilder();
        //request-line:  GET /request HTTP/1.1
        String httpProtocol =  Protocol.HTTP_1_1.toString().toUpperCase();
        plainTextSb.append(httpMethod).append(SPACE).append(uri).append(SPACE).append(httpProtocol);
        StringBuilder strToSign = new StringBuilder();
        StringBuilder headers = new StringBuilder();
        // Counts entries so that a newline goes between signed lines but not after the last one:
        // for {x-date, digest} the text is "x-date: <date>\ndigest: SHA-256=...".
        AtomicInteger index = new AtomicInteger(1);
        Set<Map.Entry<String,String>> entries = needSignHeaderMap.entrySet();
        // The signed lines and the headers list come from the same HashMap iteration, so the names
        // appear in the same order as their lines and a verifier can rebuild the string. That
        // order is whatever the HashMap yields.
        for (Map.Entry<String,String> entry:entries){
            strToSign.append(entry.getKey()).append(COLON).append(SPACE).append(entry.getValue());
            if(index.get() < needSignHeaderMap.size()){
                strToSign.append(NEW_LINE);
            }
            index.getAndIncrement();
            headers.append(entry.getKey()).append(SPACE);
        }

        // The app secret is the HMAC key, and the Base64 of the result becomes the signature
        // field.
        HmacUtils hmacUtils = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, appSecret);
        byte[] signatureBytes = hmacUtils.hmac(strToSign.toString());
        String signatureStr = Base64.encodeBase64String(signatureBytes);
        // trim removes the space appended after the last header name, so "x-date digest " becomes
        // "x-date digest".
        return String.format(AUTH_HEADER_VALUE_FMT, appKey, headers.toString().trim(), signatureStr);
    }

    /**
     * 生成待签名bodyDigest
     * @param requestBody
     * @return
     * @throws IOException
     */
    private String getBodyDigest(RequestBody requestBody) throws IOException {
        Buffer buffer = new Buffer();
        // Serializes the body into an in-memory buffer so the hash covers the bytes OkHttp will
        // write.
        requestBody.writeTo(buffer);
        // The bytes are decoded as UTF-8, and DigestUtils encodes the string back to UTF-8 before
        // hashing.
        String byteString = new String(buffer.readByteArray(), "UTF-8");
        buffer.flush();
        buffer.close();
        DigestUtils sha256Util = new DigestUtils("SHA-256");
        // The value has the form "SHA-256=" followed by the Base64 of the 32-byte hash.
        return "SHA-256=" + Base64.encodeBase64String(sha256Util.digest(byteString));
    }

    /**
     * kongClient构造器
     */
    public static final class Builder{

        /**
         * Defaults are read from system properties when the Builder is created; a non-numeric
         * property value throws NumberFormatException at that point.
         */
        private int maxConnections = Integer.valueOf(System.getProperty("kong.conn.maxIdle", "100"));
        private long keepAliveDuration = Long.valueOf(System.getProperty("kong.conn.keepAliveDuration", "600000")) ;
        private long connectTimeout = Long.valueOf(System.getProperty("kong.conn.connectTimeout", "60000"));
        private long readTimeout = Long.valueOf(System.getProperty("kong.conn.readTimeout", "10000"));
        private long writeTimeout = Long.valueOf(System.getProperty("kong.conn.writeTimeout", "10000"));
        private HttpUrl kongBaseUrl;
        private String appKey;
        private String appSecret;

        public Builder() {
        }

        public Builder maxConnections(int maxConnections){
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder keepAliveDuration(long keepAliveDuration){
            this.keepAliveDuration = keepAliveDuration;
            return this;
        }

        public Builder connectTimeout(long connectTimeout){
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(long readTimeout){
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder writeTimeout(long writeTimeout){
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder kongUrl(String kongBaseUrl) {
            // HttpUrl.parse returns null for a string it cannot parse, which build then reports as
            // a missing URL.
            this.kongBaseUrl = HttpUrl.parse(kongBaseUrl);
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * Checks run in order: URL, then appKey, then appSecret. An empty string counts as unset
         * for both credentials.
         */
        public KongClient build(){
            if(kongBaseUrl == null){
                throw new IllegalStateException("必须设置kong url");
            }

            if(null != appKey && !"".equals(appKey)){
                if(null != appSecret && !"".equals(appSecret)){
                    return new KongClient(this);
                }
                throw  new IllegalStateException("必须设置appSecret");
            }
            throw  new IllegalStateException("必须设置appKey");

        }
    }

    /**
     * Callback through which requestWithBody lets each caller attach the body with its own HTTP
     * verb on the request builder.
     */
    private interface RequestAction{
        void method(Request.Builder requestBuilder, RequestBody requestBody);
    }
}
