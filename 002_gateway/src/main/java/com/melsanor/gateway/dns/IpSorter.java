/*
 * Decides the order in which resolved addresses are used.
 */
package com.melsanor.gateway.dns;

import java.util.List;

/**
 * IP排序器，决定解析得到的IP地址的使用顺序
 */
public interface IpSorter {

    List<String> sort(List<String> ips);
}
