/*
 * Keeps an HTTP DNS resolver per server URL; each subclass instance registers itself in a shared
 * static map keyed by that URL, so later lookups by URL find it.
 */
package com.melsanor.gateway;

import com.melsanor.gateway.dns.HttpDnsResolver;
import com.melsanor.gateway.dns.impl.RandomIpSorter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractHttpDnsAdapter {

    protected static Map<String,AbstractHttpDnsAdapter> dnsResolverMap = new ConcurrentHashMap<>();
    private HttpDnsResolver httpDnsResolver;

    public AbstractHttpDnsAdapter(String httpDnsServerUrl){
        httpDnsResolver = new HttpDnsResolver(httpDnsServerUrl,new RandomIpSorter());
        // A later instance built with the same URL replaces the earlier map entry.
        dnsResolverMap.put(httpDnsServerUrl,this);
    }

    protected HttpDnsResolver getHttpDnsResolver(){
        return this.httpDnsResolver;
    }

    protected static AbstractHttpDnsAdapter getInstance(String httpDnsServerUrl){
        // Returns null when no instance was built for this URL.
        return dnsResolverMap.get(httpDnsServerUrl);
    }

}
