package com.syverex.shop.model;

public class Server {
    private final String ip;
    private final String downloadName;
    private final String channel;

    public Server(String ip, String downloadName, String channel) {
        this.ip = ip;
        this.downloadName = downloadName;
        this.channel = channel;
    }

    public String getIp() {
        return ip;
    }

    /** The url that this server's config is downloaded from. */
    public String getDownloadName() {
        return downloadName;
    }

    public String getChannel() {
        return channel;
    }

    /** The file name that this server's config is cached under. */
    public String getOvpn() {
        return ip + ".ovpn";
    }
}
