/* Replacement for the push library's packet (see NioClient): the bytes of one line, UTF-8. */
package com.boyaa.push.lib.service;

import java.nio.charset.StandardCharsets;

public class Packet {
    private byte[] data = new byte[0];

    public void pack(String text) {
        data = text.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getPacket() {
        return data;
    }
}
