package com.syverex.shop.utils;

/**
 * Values that OneActivity sets from the resources at start: the headers of the VPN config downloads
 * and the group of the line list.
 */
public class Constant {
    public static String AppId = "";
    public static String AppSecret = "";
    public static String group = "";
}
