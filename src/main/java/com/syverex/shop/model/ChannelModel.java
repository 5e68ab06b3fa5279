package com.syverex.shop.model;

/**
 * One VPN line as the line list gives it: the server's ip, the url its config is downloaded from and
 * its channel.
 */
public class ChannelModel {
    public String ip;
    public String url;
    public String channel;
}
