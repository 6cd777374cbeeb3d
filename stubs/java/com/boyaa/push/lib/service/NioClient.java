/*
 * Replacement for the push library's client (not served): a small TCP line client. It connects,
 * reports "connect successful" (or "connect failed"), delivers each line it reads, and sends
 * packets. Each report and line goes to the listener and is broadcast on action Const.BC, extra
 * "response".
 */
package com.boyaa.push.lib.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garbenor.chauffeurdrive.driver.socket.util.Const;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NioClient {
    private final Context context;
    private final ISocketResponse response;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;

    public NioClient(Context context, ISocketResponse response) {
        this.context = context;
        this.response = response;
    }

    public void open(final String host, final int port) {
        new Thread("push-reader") {
            @Override
            public void run() {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(host, port), Const.SOCKET_TIMOUT);
                    socket = s;
                    report("connect successful");
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.length() > 0) report(line);
                    }
                } catch (IOException e) {
                    if (socket == null) report("connect failed");
                    Log.w("NioClient", "push connection: " + e);
                }
            }
        }.start();
    }

    public void send(final Packet packet) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                Socket s = socket;
                if (s == null) {
                    Log.w("NioClient", "not connected, dropped: " + new String(packet.getPacket(), StandardCharsets.UTF_8));
                    return;
                }
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(packet.getPacket());
                    out.flush();
                } catch (IOException e) {
                    Log.w("NioClient", "send failed: " + e);
                }
            }
        });
    }

    private void report(String text) {
        response.onSocketResponse(text);
        Intent intent = new Intent(Const.BC);
        intent.setPackage(context.getPackageName());
        intent.putExtra("response", text);
        context.sendBroadcast(intent);
    }
}
