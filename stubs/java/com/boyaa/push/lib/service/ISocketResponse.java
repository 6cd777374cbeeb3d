/* Replacement for the push library's listener (see NioClient); called on the reader thread. */
package com.boyaa.push.lib.service;

public interface ISocketResponse {
    void onSocketResponse(String txt);
}
