/*
 * Returns the addresses in random order as a new list.
 */
package com.melsanor.gateway.dns.impl;

import com.melsanor.gateway.dns.IpSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 随机打乱IP地址顺序
 */
public class RandomIpSorter implements IpSorter {

    @Override
    public List<String> sort(List<String> ips) {
        // Shuffling a copy leaves the caller's list unchanged.
        List<String> shuffled = new ArrayList<>(ips);
        Collections.shuffle(shuffled);
        return shuffled;
    }
}
