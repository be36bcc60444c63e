/*
 * Resolves a host name by sending a GET to an HTTP DNS server with the name in the dn query
 * parameter. The server answers with a plain-text body of addresses separated by semicolons. That
 * list goes to the IpSorter given at construction, which sets the order callers get. One
 * OkHttpClient per resolver is reused for every lookup.
 */
package com.melsanor.gateway.dns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 通过HTTP DNS服务器解析域名
 */
public class HttpDnsResolver {

    private final static String DOMAIN_PARAM_NAME = "dn";
    private final static String IP_SEPARATOR = ";";

    private final HttpUrl httpDnsServerUrl;
    private final IpSorter ipSorter;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public HttpDnsResolver(String httpDnsServerUrl, IpSorter ipSorter){
        // HttpUrl.parse gives null for a malformed URL, so a bad server URL fails at construction,
        // not on the first lookup.
        this.httpDnsServerUrl = Objects.requireNonNull(HttpUrl.parse(httpDnsServerUrl));
        this.ipSorter = ipSorter;
    }

    /**
     * 解析域名
     * @param host 域名
     * @return 按ipSorter排序后的IP地址，HTTP DNS服务器无记录时为空
     * @throws IOException 请求失败或服务器返回非2xx
     */
    public List<String> resolve(String host) throws IOException{
        HttpUrl url = httpDnsServerUrl.newBuilder().addQueryParameter(DOMAIN_PARAM_NAME, host).build();
        try (Response response = okHttpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP DNS服务器返回 " + response.code());
            }
            String body = response.body().string().trim();
            // Splitting an empty string would yield one empty entry, so an empty body is mapped to
            // an empty list.
            List<String> ips = body.isEmpty() ? new ArrayList<String>() : Arrays.asList(body.split(IP_SEPARATOR));
            return ipSorter.sort(ips);
        }
    }
}
