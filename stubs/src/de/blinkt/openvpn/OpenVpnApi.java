package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the VPN tunnel, a device service that can't be had here; no traffic goes through it.
 * Handed a config, it opens a TCP connection to the config's "remote HOST PORT" and sends the local
 * broadcast "connectionState" with "state" CONNECTED when the remote answers, or DISCONNECTED when it
 * does not. stop() ends the tunnel and sends nothing, also for an attempt still under way.
 */
public final class OpenVpnApi {
    private static final Pattern REMOTE = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)\\s+(\\d+)");
    private static Socket tunnel;
    private static int attempt;

    public static synchronized void startVpn(Context context, String config) {
        stop();
        final int mine = attempt;
        final Context app = context.getApplicationContext();
        final Matcher remote = REMOTE.matcher(config);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                boolean connected;
                try {
                    if (!remote.find()) {
                        throw new IOException("no remote in the config");
                    }
                    socket.connect(new InetSocketAddress(remote.group(1), Integer.parseInt(remote.group(2))), 5000);
                    connected = true;
                } catch (IOException e) {
                    connected = false;
                }
                synchronized (OpenVpnApi.class) {
                    if (mine != attempt || !connected) {
                        close(socket);
                    }
                    if (mine != attempt) {
                        return;
                    }
                    tunnel = connected ? socket : null;
                    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("connectionState")
                            .putExtra("state", connected ? "CONNECTED" : "DISCONNECTED")
                            .putExtra("duration", "00:00:00")
                            .putExtra("lastPacketReceive", "0")
                            .putExtra("byteIn", "0")
                            .putExtra("byteOut", "0"));
                }
            }
        }).start();
    }

    public static synchronized void stop() {
        attempt++;
        close(tunnel);
        tunnel = null;
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
