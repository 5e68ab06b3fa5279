/*
 * One process-wide instance holds a server list rebuilt from each line list and a current server
 * that is set on its own and is not cleared when the list is replaced.
 */
package com.syverex.shop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the servers of the last line list and the one being used.
 */
public class ServerUtils {
    private static final ServerUtils ins = new ServerUtils();
    private final List<Server> servers = new ArrayList<>();
    private Server current;

    public static ServerUtils getInstance() {
        return ins;
    }

    public void putServer(List<ChannelModel> list) {
        servers.clear();
        for (ChannelModel m : list) {
            servers.add(new Server(m.ip, m.url, m.channel));
        }
    }

    public List<Server> getServers() {
        // Returns the live list, so a later putServer changes what callers already hold.
        return servers;
    }

    public void setServer(Server server) {
        current = server;
    }

    public Server getCurrentServer() {
        return current;
    }
}
